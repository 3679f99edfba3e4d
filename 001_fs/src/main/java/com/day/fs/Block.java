package com.day.fs;

import com.day.util.Lock;

import java.io.IOException;

/**
 * The <code>Block</code> class represents a block of the filesystem.
 */
final class Block {

    /**
     * The parent filesystem of this block.
     */
    private final FileSystem fs;

    /**
     * The block number.
     */
    private int number;
    
    /**
     * The byte array with the block contents.
     */
    private byte[] data;
    
    /**
     * The dirty flag. The block is dirty if its content has been modified.
     */
    private boolean dirty;
    
    /**
     * The old flag is set when the block has been written back or detached.
     * Blocks with the old flag set are returned to the head of the free
     * list, so they are reused first.
     */
    private boolean old;

    /**
     * A lock synchronizing the access to the block.
     */
    private final Lock lock = new Lock();

    /**
     * The previous block in the cache's list. The field is controlled
     * by the FreeBlockList.
     */
    private Block previous;

    /**
     * The next block in the cache's list. The field is controlled
     * by the FreeBlockList.
     */
    private Block next;

    /*------------------------------------------< constructors >--+
    |                                                            |
    |  initialization                                            |
    |                                                            |
    +------------------------------------------------------------*/

    /**
     * Create a new unattached block.
     */
    Block(FileSystem fs) {
        // The number field is never assigned here and stays 0, and data stays null. The accessors
        // cannot be used until attach is called.
        this(fs, -1);
    }
    
    /**
     * Create a new block with the given number. A negative number
     * leaves the block unattached.
     */    
    Block(FileSystem fs, int number) {
        this.fs = fs;
        if (number >= 0) {
            attach(number);
        }
    }

    /**
     * Attach this block to the given <code>number</code> and reset its
     * data array.
     */
    final void attach(int number) {
        // Negative numbers are rejected here. Only the constructor treats a negative number as
        // "leave unattached".
        if (number < 0) {
            throw new IllegalArgumentException("number=" +  number);
        }
        // Attaching neither writes back nor clears the dirty flag. The old contents are dropped
        // when init replaces the array, so only a block that is not dirty should be attached.
        this.number = number;
        init();
    }

    /**
     * Detach this block
     */
    final void detach() {
        // Clearing dirty without storing discards any pending changes. Setting old makes putBlock
        // return the block to the head of the free list.
        this.dirty = false;
        this.old = true;
    }

    /**
     * Acquire the lock on this block and wait if neccessary 
     * until no other thread
     * has still acquired the lock.
     *
     * @throws InterruptedException if the current thread is interrupted.
     */
    final void lock() throws InterruptedException {
        this.lock.acquire();
    }

    /**
     * Release the lock held on this block and notify any threads
     * waiting on the lock.
     * @return
     * <code>true</code> if the lock has been released.
     */
    final boolean unlock() {
        return this.lock.release();
    }
    
    /**
     * If the lock is not held by another thread, then
     * acquire the lock.
     *
     * @return
     * <code>true</code> if the lock has been acquired.
     */
    final boolean tryLock() {
        return this.lock.tryAcquire();
    }

    /**
     * Wait until the lock has been released by another thread.
     * @throws InterruptedException if the current thread is interrupted.
     */
    final void waitForUnlock() throws InterruptedException {
        this.lock.waitUntilReleased();
    }

    /**
     * Load the block contents from disk.
     */
    final void load() throws IOException {
        fs.read(offset(), this.data, 0, size());
    }

    /**
     * Write the block contents to disk.
     */
    final void store() throws IOException {
        fs.write(offset(), this.data, 0, size());
        // Dirty is cleared only after the write returns. If fs.write throws, the flag stays set
        // and the block is written again later.
        this.dirty = false;
    }

    /**
     * Conditionally store the block contents to disk - i.e. only if the
     * dirty state is set.
     */
    public final void flush() throws IOException {
        if (dirty) {
            store();
            // Old is set only when a write actually happened. A clean block keeps its place in the
            // list.
            old = true;
        }
    }

    /**
     * Initialize the block data array with a new byte array. The size
     * of the byte array is the size of the filesystem block size associated
     * with this instance.
     */
    final void init() {
        // The block size is read from the filesystem on each call, and the new array is all zeros.
        this.data = new byte[size()];
    }

    /**
     * Clear the block by setting all its content to zero. This method
     * also sets the dirty flag to request writing to disk.
     */
    final void clear() {
        // A fresh zeroed array replaces the contents, and the block is marked dirty so the zeros
        // reach disk.
        this.data = new byte[size()];
        setDirty();
    }
        
    /*-----------------------------------------< data accessors >--+
    |                                                            |
    |  the following methods read and write values in big-endian  |
    |  byte order from and to the underlying byte array           |
    |                                                            |
    +------------------------------------------------------------*/

    /**
     * Get a long [8 bytes/64 bit] from the data block
     */
    public final long getLong(int offset) {
        // The offset is masked with the filesystem mask before indexing. The masked offset plus 7
        // must still fall inside data, or the array access throws.
        offset &= fs.mask();
        // Bytes are read in big-endian order. The 0xffL mask stops sign extension, so the byte
        // 0xFF adds 255 rather than -1. For example, bytes 00 00 00 00 00 00 01 02 give 258.
        return (((long) data[offset + 0] & 0xffL) << 56) +
               (((long) data[offset + 1] & 0xffL) << 48) +
               (((long) data[offset + 2] & 0xffL) << 40) +
               (((long) data[offset + 3] & 0xffL) << 32) +
               (((long) data[offset + 4] & 0xffL) << 24) +
               (((long) data[offset + 5] & 0xffL) << 16) +
               (((long) data[offset + 6] & 0xffL) <<  8) +
               (((long) data[offset + 7] & 0xffL) <<  0);
    }

    /**
     * Set a long [8 bytes/64 bit] to the data block
     */
    public final void setLong(int offset, long n) {
        offset &= fs.mask();
        // The most significant byte is stored first. The value 258 becomes 00 00 00 00 00 00 01
        // 02.
        data[offset + 0] = (byte)((n >>> 56) & 0xffL);
        data[offset + 1] = (byte)((n >>> 48) & 0xffL);
        data[offset + 2] = (byte)((n >>> 40) & 0xffL);
        data[offset + 3] = (byte)((n >>> 32) & 0xffL);
        data[offset + 4] = (byte)((n >>> 24) & 0xffL);
        data[offset + 5] = (byte)((n >>> 16) & 0xffL);
        data[offset + 6] = (byte)((n >>>  8) & 0xffL);
        data[offset + 7] = (byte)((n >>>  0) & 0xffL);
        setDirty();
    }

    /**
     * Get a int [4 bytes/32 bit] from the data block
     */
    public final int getInt(int offset) {
        offset &= fs.mask();
        // The 0xff mask keeps a negative byte from setting high bits. For example, bytes 12 34 56
        // 78 give 0x12345678, and bytes FF FF FF FF give -1.
        return  (((int) data[offset + 0] & 0xff) << 24) +
                (((int) data[offset + 1] & 0xff) << 16) +
                (((int) data[offset + 2] & 0xff) <<  8) +
                (((int) data[offset + 3] & 0xff) <<  0);
    }

    /**
     * Set an int to the data block
     */
    public final void setInt(int offset, int n) {
        offset &= fs.mask();
        data[offset + 0] = (byte)((n >>> 24) & 0xff);
        data[offset + 1] = (byte)((n >>> 16) & 0xff);
        data[offset + 2] = (byte)((n >>>  8) & 0xff);
        data[offset + 3] = (byte)((n >>>  0) & 0xff);
        setDirty();
    }

    /**
     * Get a byte from the data block as a positive int.
     */
    public final int getByte(int offset) {
        offset &= fs.mask();
        // The result always lies between 0 and 255. A stored byte of -1 is returned as 255.
        return  data[offset] & 0xff;
    }

    /**
     * Set an byte to the data block
     */
    public final void setByte(int offset, int b) {
        offset &= fs.mask();
        data[offset] = (byte)(b & 0xff);
        setDirty();
    }
        
    /**
     * Get a number of bytes by copying <code>count</code> bytes
     * beginning at offset.
     *
     * @param offset the offset within this block
     * @param data the byte array to fill
     * @param pos the position within the array to start at
     * @param count the number of bytes to copy
     * @return the number of bytes set.
     */
    public final int getBytes(
            int offset,
            byte[] data,
            int pos, int count) {
        offset &= fs.mask();
        // The count is capped at the bytes left in the block. With a block size of 512, offset 500
        // and count 100, only 12 bytes are copied and 12 is returned.
        count = Math.min(size() - offset, count);
        System.arraycopy(this.data, offset, data, pos, count);
        return count;
    }
    
    /**
     * Copy a number of bytes to this block by copying min(<code>count, free</code>).
     * bytes beginning at <code>pos</code>.
     *
     * @param offset the offset within this block
     * @param data the byte array to read from
     * @param pos the position within the array to start at
     * @param count the number of bytes to copy
     * @return the number of bytes set.
     */
    public final int setBytes(
            int offset,
            byte[] data,
            int pos, int count) {
        offset &= fs.mask();
        // The count is capped the same way, so callers must loop on the returned count to write
        // longer data.
        count = Math.min(size() - offset, count);
        System.arraycopy(data, pos, this.data, offset, count);
        setDirty();
        return count;
    }

    /**
     * Get a reference to a different file/directory within this block.
     * @param offset the offset
     * @return the reference
     */
    public final FileRef getFileRef(int offset) {
        offset &= fs.mask();
        // A reference takes 8 bytes: the inode int at offset, then the position int at offset + 4.
        int header = getInt(offset + 0);
        int position = getInt(offset + 4);
        return new FileRef(header, position);
    }
    
    /**
     * Set a reference to a different file/directory within this block.
     * @param offset the offset
     * @param ref the reference
     */
    public final void setFileRef(int offset, FileRef ref) {
        offset &= fs.mask();
        setInt(offset + 0, ref.inode);
        setInt(offset + 4, ref.position);
        setDirty();
    }
    
    /*-----------------------------------------------< state >--+
    |                                                          |
    |  methods for state information                           |
    |                                                          |
    +----------------------------------------------------------*/

    /**
     * Test and reset the old flag of this block.
     * @return
     * <code>true</code> if the old flag was set.
     */
    public final boolean old() {
        // This is a test-and-reset. A second call returns false until the flag is set again, so
        // putBlock favours a block for reuse only once per flush or detach.
        boolean old = this.old;
        this.old = false;
        return old;
    }

    /**
     * Return the size of this block.
     * @return the size of this block.
     */
    public final int size() {
        return fs.blockSize();
    }

    /**
     * Return the offset of this block relative to the beginning of the
     * filesystem.
     * @return the offset within the file.
     */
    public final long offset() {
        // The block number is widened to long before multiplying, so large offsets do not overflow
        // int. For example, block 5,000,000 times a block size of 1024 gives 5,120,000,000, which
        // is past the int maximum.
        return (long) number * size(); 
    }
    
    /**
     * Return the block number of this block.
     * @return the block number.
     */
    public final int number() {
        return number;
    }

    /**
     * Return the dirty flag of this block
     * @return <code>true</code> if the dirty flag of this block is set
     */
    public final boolean isDirty() {
        return dirty;
    }

    /**
     * Sets the dirty bit of this block
     */
    private final void setDirty() {
        if (!dirty) {
            dirty = true;
        }
    }

    /*---------------------------------------------< linked list >--+
    |                                                              |
    |  fields and method for simple linked list                    |
    |                                                              |
    +-------------------------------------------------------------*/

    /**
     * Insert <code>block</code> before this block in the free list.
     */
    final void insertBefore(Block block) {
        // The old links of block are overwritten. Only this block and block are updated; links
        // held by other blocks are left to the caller.
        block.previous = previous;
        block.next = this;
        previous = block;
    }

    /**
      * Insert <code>block</code> after this block in the free list.
      */
    final void insertAfter(Block block) {
        block.previous = this;
        block.next = next;
        next = block;
    }

    /**
      * Remove this block from the free list.
      */
    final void remove() {
        // This works at either end of the list. The block's own links are cleared afterwards, so
        // read next() before calling remove when iterating.
        if (previous != null) {
            previous.next = next;
        }
        if (next != null) {
            next.previous = previous;
        }
        next = null;
        previous = null;
    }

    /**
     * Return the previous object in the free list or <code>null</code>
     * if this object if the first one in the free list.
     * @return the previous object.
     */
    final Block previous() {
        return previous;
    }

    /**
      * Return the next object in the free list or <code>null</code>
      * if this object if the last one in the free list.
      * @return the next object.
     */
    final Block next() {
        return next;
    }
        
    /*---------------------------------------------< Object >--+
    |                                                         |
    |  Object overrides                                       |
    |                                                         |
    +--------------------------------------------------------*/

    /** Hash code is just the block number */
    public int hashCode() {
        // Hash and equality use only the block number. Blocks that were never attached keep number
        // 0, so they are equal to each other and to an attached block 0.
        return number;
    }

    /**
     * Two Block objects are equal if their block numbers
     * are equal.
     */
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !(obj instanceof Block)) {
            return false;
        }
        Block b = (Block) obj;
        return b.number == number;
    }

    /**
     * From <code>Object</code>.
     */
    public String toString() {
        StringBuffer b = new StringBuffer(super.toString());
        b.append("(");
        b.append("number=").append(number);
        b.append(",dirty=").append(dirty);
        b.append(",old=").append(old);
        b.append(",lock=").append(lock);
        b.append(")");
        return b.toString();
    }
}
