package com.day.fs;

/**
 * A (immutable) reference to a directory or a file.
 */
public final class FileRef {

    /**
     * The inode
     */
    public final int inode;
    
    /**
     * An additional position information
     */
    public final int position;
    
    /** the null reference (inode 0, position 0) */
    public static final FileRef NULL = new FileRef(0, 0);
    
    /**
     * Create a new file reference
     * @param inode the inode
     * @param position the position
     */
    FileRef(int inode, int position) {
        this.inode = inode;
        // No checks are made on either value. Block stores a reference as the inode int followed
        // by the position int, 8 bytes in all.
        this.position = position;
    }

    /** {@inheritDoc} */
    public String toString() {
        return "(" + inode + "," + position + ")";
    }
}
