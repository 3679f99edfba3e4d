package com.day.fs;

/** Directory entry */
public final class DirEnt implements Comparable {
    /** the inode */
    public final int inode;
    /** the name */
    public final String name;
    
    /**
     * Create a new directory entry 
     * @param inode the inode
     * @param name the name
     */
    DirEnt(int inode, String name) {
        this.inode = inode;
        this.name = name;
    }

    /** {@inheritDoc} */
    public int compareTo(Object o) {
        DirEnt other = (DirEnt) o;
        // Entries are ordered by name only, so entries with equal names compare as 0 whatever
        // their inodes.
        return name.compareTo(other.name);
    }
}
