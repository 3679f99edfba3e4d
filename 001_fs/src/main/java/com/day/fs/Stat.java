package com.day.fs;

/**
 * <code>Stat</code> is a read-only object that is used to retrieve
 * status info about a file.
 *
 */
public final class Stat {

    /** Mode -> File */
    public static final int FILE = 1;

    /** Mode -> Directory */
    public static final int DIRECTORY = 2;

    /** Mode -> Symbolic Link */
    public static final int SYMLINK = 3;

    /** File type */
    public final int mode;

    /** Serial number of the file */
    public final int inode;

    /** Number of links associated with the file */
    public final int links;

    /** Size of the file in bytes */
    public final int size;

    /** Last modification time */
    public final long lastModified;

    /**
     * Internal constructor.
     */
    Stat(Inode inode) {
        // Values are copied at construction, so later changes to the inode do not show in this
        // Stat. mode holds the inode type, compared against FILE, DIRECTORY and SYMLINK.
        this.mode = inode.type;
        // The serial number is the inode's header block number.
        this.inode = inode.header;
        this.links = inode.links;
        this.size = inode.size;
        this.lastModified = inode.getLastModificationTime();
    }
}
