package com.day.fs;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class represents a volumes super block. It is located in block 0
 * of every volume.
 *
 */
class SuperBlock {

    /** magic byte identifying a superblock */
    static final int MAGIC = 0xff;

    /** magic int */
    static final int MAGIC_INT = MAGIC << 24;

    /** magic int mask I&~MAGIC_INT_MASK == MAGIC_INT */
    static final int MAGIC_INT_MASK = 0x00ffffff;

    /** offset of volume size */
    private static final int OFS_SIZE = 0;

    /** offst of number of blocks allocated so far */
    private static final int OFS_BLOCKS = 4;

    /** offset of next free block list */
    private static final int OFS_NEXT = 8;

    /** offset of free block list */
    private static final int OFS_FREE_BLOCKS = 12;

    /** the file system */
    private final FileSystem fs;

    /**
     * These offsets are protected and mutable so SuperBlockV1 can move them past its version
     * field. The constructor must set them before init or load runs.
     */
    protected int ofs_size = OFS_SIZE;

    protected int ofs_blocks = OFS_BLOCKS;

    protected int ofs_next = OFS_NEXT;

    protected int ofs_free_blocks = OFS_FREE_BLOCKS;

    /** cached header block */
    private Block header;

    /** the version number of the volume format */
    private int version = 0;

    /** dynamic list of free blocks (Integers) */
    private final LinkedList freeBlocks;

    /** number of blocks allocated so far */
    private int blocks;

    /** flag indicating that superblock is modified and should be stored */
    private boolean dirty;

    /**
     * Create a new Superblock for the volume.
     * @param fs the volume
     */
    SuperBlock(FileSystem fs) {
        freeBlocks = new LinkedList();
        blocks = 1; // block 0 holds the superblock
        this.fs = fs;
    }

    /**
     * init
     */
    void init() {
        // Nothing is read from disk. dirty makes the first sync write the fresh superblock.
        header = new Block(fs, 0);

        dirty = true;
    }

    /**
     * Load information from disk.
     * @throws IOException on error
     */
    void load() throws IOException {
        header = new Block(fs, 0);
        header.load();

        // block 0 holds both the counters and the first part of the free list. The rest of the
        // list follows in a chain starting at ofs_next.
        blocks = header.getInt(ofs_blocks);
        collectBlocks(header);
        collectBlocks(header.getInt(ofs_next));

        // some validation:
        long expectedSize = (long) blocks * fs.blockSize();
        if (expectedSize < fs.size()) {
            // adjust blocks value to file system size...it's better than nothing.
            blocks = (int) (fs.size() / fs.blockSize());
            dirty = true;
        }
    }

    /**
     * Store the superblock to disk.
     * @throws IOException on error
     */
    protected void store() throws IOException {
        // Blocks allocated but never written (or freed before) still count: the host file covers
        // them all, as FileSystemCheck expects.
        if (fs.size() < (long) blocks * fs.blockSize()) {
            fs.setSize((long) blocks * fs.blockSize());
        }
        // The field at ofs_size receives the block size.
        header.setInt(ofs_size, fs.blockSize());
        header.setInt(ofs_blocks, blocks);
        header.setInt(ofs_next, 0);

        // The free list is written as a chain. Each block holds as many entries as fit, and the
        // next unwritten free block becomes the next chain block. With 512-byte blocks and offset
        // 12, that is (512-12)/4 = 125 entries per block.
        Iterator freeBlocks = this.freeBlocks.iterator();
        Block current = header;
        for (; ; ) {
            saveBlocks(current, freeBlocks);
            int next = 0;
            if (freeBlocks.hasNext()) {
                // This block stays in the in-memory free list. On load, collectBlocks lists chain
                // blocks as free again.
                Integer freeBlock = (Integer) freeBlocks.next();
                next = freeBlock.intValue();
            }
            current.setInt(ofs_next, next);
            current.flush();
            // 0 can end the chain because freeBlock and markBlockAsFree never list block 0.
            if (next == 0) {
                break;
            }
            current = new Block(fs, next);
        }
        dirty = false;
    }

    protected Block getHeader() {
        return this.header;
    }

    /**
     * Returns the version of the volume format.
     * @return the version of the volume format.
     */
    int getVersion() {
        return this.version;
    }

    /**
     * Sets the version of the volume format.
     * @param version the version of the volume format.
     */
    protected void setVersion(int version) {
        this.version = version;
    }

    /**
     * collect list of non-allocated blocks stored in the chain of free-list
     * blocks starting at the given block number
     */
    private final void collectBlocks(int current) throws IOException {
        // For each chain block, its stored entries are added first and then the chain block's own
        // number.
        while (current != 0) {
            Block block = new Block(fs, current);
            block.load();
            collectBlocks(block);
            freeBlocks.add(new Integer(current));
            current = block.getInt(ofs_next);
        }
    }

    /**
     * collect list of non-allocated blocks that are stored in the given block
     */
    private final void collectBlocks(Block block) {
        // A 0 entry ends a block's list early. A completely full block has no terminator, so the
        // loop bound stops at the block size instead.
        for (int ofs = ofs_free_blocks; ofs < fs.blockSize(); ofs += 4) {
            int freeBlock = block.getInt(ofs);
            if (freeBlock == 0) {
                break;
            }
            freeBlocks.add(new Integer(freeBlock));
        }
    }

    /**
     * if this block is dirty (meaning that store changes have not yet been written
     * to disk), then save this superblock to disk.
     *
     * @throws IOException on error
     */
    final void sync() throws IOException {
        if (dirty) {
            store();
        }
    }

    /**
     * Store as many entries of the free block list as fit into the
     * free-block list of the given block.
     *
     * @param current where to store the list
     * @param freeBlocks the free blocks
     */
    private final void saveBlocks(Block current, Iterator freeBlocks) {
        for (int ofs = ofs_free_blocks; ofs < fs.blockSize(); ofs += 4) {
            // The 0 terminator is written only if space remains. A full block relies on the
            // block-size bound in collectBlocks.
            if (!freeBlocks.hasNext()) {
                current.setInt(ofs, 0);
                break;
            }
            Integer freeBlock = (Integer) freeBlocks.next();
            current.setInt(ofs, freeBlock.intValue());
        }
    }

    /**
     * Return the total number of blocks on the file system.
     * @return the number of blocks on the file system.
     */
    public final int blocks() {
        return blocks;
    }

    /**
     * Return the total number of blocks currently used out of the total
     * number of blocks on the file system.
     * @return the number of blocks used
     */
    public final int blocksUsed() {
        // Chain blocks of the stored free list count as free here, and block 0 counts as used.
        return blocks - freeBlocks.size();
    }

    /**
     * Return if the given block number is free or not.
     */
    public final boolean blockFree(int number) {
        Integer key = new Integer(number);
        // This is a linear scan of the list.
        return freeBlocks.contains(key);
    }

    /**
     * allocate a new block by removing a block from the tail of the
     * free-blocks list.
     */
    final int allocBlock() {
        int number;
        if (freeBlocks.size() > 0) {
            // The most recently freed block is reused first.
            Integer key = (Integer) freeBlocks.removeLast();
            number = key.intValue();
        } else {
            // Grows the volume. The post-increment returns the old count as the new block number.
            number = blocks++;
        }
        dirty = true;
        return number;
    }

    /**
     * free a block by adding it to the tail of the free-blocks list.
     * @param number free block number
     */
    final void freeBlock(int number) {
        // Block 0 and numbers never handed out are ignored.
        if (number > 0 && number < blocks) {
            freeBlocks.addLast(new Integer(number));
            dirty = true;
        }
    }

    /**
     * mark a block as allocated by removing it from the free-blocks list. This
     * call has no effect if the block is currently not in the free blocks list.
     */
    final void markBlockAsAllocated(int number) {
        // Removes only the first matching entry. The Integer keys compare by value.
        if (freeBlocks.remove(new Integer(number))) {
            dirty = true;
        }
    }

    /**
     * mark a block as free by adding it at the end of the free-block list.
     */
    final void markBlockAsFree(int number) {
        if (number > 0 && number < blocks) {
            freeBlocks.addLast(new Integer(number));
            dirty = true;
        }
    }
}
