package com.day.fs;

import java.io.IOException;

/**
 * Inode of a version 1 volume, which additionally stores the last
 * modification time in the inode header.
 *
 */
class InodeV1 extends Inode {

    /** the set of prime numbers to be used for hash table implementations */
    private static final int[] hashes = {163, 4513, 20897, 65521};

    /** the load factor to be used for hash table implementations  */
    private static final double loadFactor = 0.75;

    /** offset of type info */
    private static final int OFS_TYPE   = 0;

    /** offset of number of links pointing to the inode */
    private static final int OFS_LINKS  = 4;

    /** offset of size in bytes */
    private static final int OFS_SIZE   = 8;

    /** offset of lastModification timestamp */
    private static final int OFS_MTIME  = 12;

    /** triply-indirect block pointer */
    private static final int OFS_TRPIND = 20;

    /** doubly-indirect block pointer */
    private static final int OFS_DBLIND = 24;

    /** singly-indirect block pointer */
    private static final int OFS_SNGIND = 28;

    /** the block pointers */
    private static final int OFS_DIRECT = 32;

    /**
     * Create a new Inode.
     */
    InodeV1(FileSystem fs, Block header, int type) throws IOException {
        // New inodes go through init, so the header's modification time is written at creation.
        super(fs, header, type);
    }

    InodeV1(FileSystem fs, Block header) throws IOException {
        super(fs, header);
    }

    InodeV1(FileSystem fs, int header) throws IOException {
        super(fs, header);
    }

    /**
     * {@inheritDoc}
     */
    protected void init(Block header) throws IOException {
        super.init(header);
        // The base init does not write this field, so the current in-memory time is stored at
        // OFS_MTIME here.
        header.setLong(getOfsMTime(),this.getLastModificationTime());
    }

    /**
     * {@inheritDoc}
     */
    protected void load(Block header) throws IOException {
        super.load(header);
        // Calls the base setter, not the override below, so loading only sets the in-memory value
        // and never rewrites the header block.
        super.setLastModificationTime(header.getLong(getOfsMTime()));
    }

    public void setLastModificationTime(long mtime) throws IOException {
        // An unchanged time returns early, so the header block is neither fetched nor rewritten.
        if (mtime == getLastModificationTime()) {
            return;
        }

        super.setLastModificationTime(mtime);

        Block header = this.fs.getBlock(this.header);
        if (header == null) {
            throw new IOException("Header "+this.header+" not found.");
        }
        try {
            header.setLong(getOfsMTime(),mtime);
        } finally {

            // Runs in finally so every getBlock above is matched by a putBlock, even when setLong
            // throws.
            this.fs.putBlock(header);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected int getOfsType() {
        return OFS_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    protected int getOfsLinks() {
        return OFS_LINKS;
    }

    /**
     * {@inheritDoc}
     */
    protected int getOfsSize() {
        return OFS_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    protected int getOfsMTime() {
        // The timestamp is a long, so it spans bytes 12 to 19, and the triply-indirect pointer
        // starts at 20.
        return OFS_MTIME;
    }

    /**
     * {@inheritDoc}
     */
    protected int getOfsTrpInd() {
        return OFS_TRPIND;
    }

    /**
     * {@inheritDoc}
     */
    protected int getOfsDblInd() {
        return OFS_DBLIND;
    }

    /**
     * {@inheritDoc}
     */
    protected int getOfsSngInd() {
        return OFS_SNGIND;
    }

    /**
     * {@inheritDoc}
     */
    protected int getOfsDirect() {
        return OFS_DIRECT;
    }
}
