package com.day.fs;

import com.day.util.Counter;
import com.day.util.Queue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>BufferCache</code> class maintains a cache of filesystem blocks
 * and is responsible for reading and writing back blocks.
 */
final class BufferCache {

    /** default log */
    private static final Log log = LogFactory.getLog(BufferCache.class);

    /** default initial capacity of the cache */
    private static final int DEF_INITIAL_CACHE_SIZE = 1000;

    /** default maximum capacity of the cache */
    private static final int DEF_MAXIMUM_CACHE_SIZE = 100000;

    /**
     * The parent filesystem.
     */
    private final FileSystem fs;

    /**
     * A free list of blocks.
     */
    private final FreeBlockList freeList = new FreeBlockList();

    /**
     * Map number->block
     */
    private final Map cacheMap = new HashMap(65521);
    
    /**
     * Queue to hold blocks after write requests and writing them back to disk.
     */
    private final WriteBlockBackHandler writesQueue;
    
    /** Handler for locking the stream */
    private DirtyBlockLockHandler lockHandler;

    /** the initial capacity */
    private int initialCapacity = DEF_INITIAL_CACHE_SIZE;

    /** the maximum capacity */
    private int maximumCapacity = DEF_MAXIMUM_CACHE_SIZE;

    /** the current size of the cache */
    private int size;

    /** number of block operations */
    private int blockOps;
    
    /** number of write operations performed, counted by the writer thread */
    private volatile int writeBlockOps;

    /**
     * Create a new <code>BufferCache</code> for the given
     * filesystem.
     *
     * @param fs the associated underlying filesystem.
     */
    protected BufferCache(FileSystem fs) {
        this.fs = fs;
        this.writesQueue = new WriteBlockBackHandler(this);
    }

    /**
     * Sets the initial capacity of this cache to the given value.
     * The <code>init</code> method has to be called after calling this
     * method for the change to become effective.
     * @param initialCapacity the initial capacity of the cache
     * @see #getInitialCapacity()
     * @see #init()
     */    
    public void setInitialCapacity(int initialCapacity) {
        this.initialCapacity = initialCapacity;
    }
    
    /**
     * Sets the maximum capacity or limit of this cache to the given value.
     * @param maximumCapacity the maximum capacity of the cache
     * @see #getMaximumCapacity()
     */    
    public void setMaximumCapacity(int maximumCapacity) {
        this.maximumCapacity = maximumCapacity;
    }

    /**
     * Initialize the cache and create the initial blocks. This method
     * has to be called once prior to using the cache.
     *
     * @see #getInitialCapacity()
     * @see #getMaximumCapacity()
     * @see #close()
     */    
    public final void init() {
        // grow uses initialCapacity as its step, so the value must lie between 1 and
        // maximumCapacity.
        if (initialCapacity > maximumCapacity || initialCapacity <= 0) {
            throw new IllegalArgumentException(
                "Bad value for initialCapacity and/or maximumCapacity");
        }
        // The freeList monitor guards cacheMap, size and the list, and is also the monitor for
        // wait and notifyAll in getBlock and putBlock.
        synchronized (freeList) {
            for (int i = 0; i < initialCapacity; i++) {
                freeList.addLast(new Block(fs));
            }
            size += initialCapacity;
        }
        // The thread is started only once, since a Thread cannot be started twice. Calling init
        // again still adds another initialCapacity blocks; for example, 1000 becomes 2000.
        if (!writesQueue.isAlive()) {
            writesQueue.start();
        }
    }

    /**
     * Flush any blocks from the cache which are dirty.
     */ 
    public final void flush() {
        synchronized (freeList) {
            // The next block is read first, because removing a block clears its links.
            for (Block block = freeList.head(); block !=null; ) {
                Block nextBlock = block.next();
                if (block.isDirty()) {
                    // tryLock avoids blocking while the freeList monitor is held. A block that is
                    // locked elsewhere is skipped and stays dirty until a later flush.
                    if (block.tryLock()) {
                        freeList.remove(block);                        
                        // The block stays locked while queued. The writer thread stores it and
                        // then putBlock unlocks it and links it back into the list.
                        writesQueue.enqueue(block);
                    } else if (log.isDebugEnabled()) {
                        log.debug("flush: Cannot lock block "
                                + block.number() + " to write right now, "
                                + "try again later");
                    }
                }
                block = nextBlock;
            }
        }
        // wait for all outstanding writes to be flushed
        try {                            
            // The wait happens outside the freeList monitor. The writer thread calls putBlock,
            // which needs that monitor, so waiting while holding it would never finish.
            writesQueue.waitAllWritten();
        } catch (InterruptedException e) {
            log.debug("flush: Interrupted while waiting for outstanding "
                    + "write operations to terminate, ignoring");
        }
    }

    /**
     * Close this BufferCache. The cache is flushed before the 
     * closing actually takes place.
     *
     * @see #init()
     * @see #getInitialCapacity()
     * @see #getMaximumCapacity()
     */
    public final void close() {
        // flush buffers
        flush();
        writesQueue.close();
        if (lockHandler != null) {
            // The interrupt wakes the lock handler thread from its wait, so it can see the closed
            // queue and exit.
            lockHandler.interrupt();
        }
    }

    /**
     * Return the block for <code>blockNumber</code>. If the block is not
     * in the cache, a free block is attached to the number and, if
     * requested, loaded from disk. If the block is not loaded, its data
     * is reset by calling <code>Block.init()</code>.
     *
     * @param number the block number
     * @param load <code>true</code> if the block should be loaded from disk
     *             <code>false</code> otherwise
     * @return The block.
     *
     * @see Block#init()
     */
    protected final Block getBlock(
            int number,
            boolean load)
            throws IOException {           
        Integer key = new Integer(number);
        while (true) {
            Block block;
            synchronized (freeList) {
                block = (Block) cacheMap.get(key);
                if (block == null) {
                    // When every allocated block is mapped to a number, the cache grows before a
                    // mapped block is reused.
                    if (cacheMap.size() == size
                            && size < maximumCapacity) {
                        grow();
                    }
                    if (freeList.isEmpty()) {
                        if (size >= maximumCapacity) {
                            // all blocks have been accupied 
                            // by other threads
                            try {
                                // Waiting releases the monitor, and the notifyAll in putBlock
                                // wakes this thread. An interrupt is ignored and the lookup starts
                                // again.
                                freeList.wait();
                            } catch (InterruptedException e) {
                                log.debug("getBlock: Interrupted waiting for the free list "
                                        + "to become filled. Ignoring");
                            }
                            continue; /* try again */
                        } else {
                            grow();
                        }
                    }
                    block = freeList.removeFirst();
                    // A block on the free list may still be locked by another thread. It goes to
                    // the tail and the next free block is tried.
                    if (!block.tryLock()) {                
                        if (log.isDebugEnabled()) {
                            log.debug("getBlock: Cannot lock block "
                                    + block.number() + ", trying another one"
                                    + " for reuse");
                        }
                        freeList.addLast(block);
                        continue;
                    } else if (block.isDirty()) {
                        if (log.isDebugEnabled()) {
                            log.debug("getBlock: Block " + block.number()
                                    + " needs writing first, trying another one"
                                    + " for reuse");
                        }
                        // The dirty block stays locked and goes to the writer, which returns it to
                        // the free list once stored. Meanwhile another block is tried.
                        writesQueue.enqueue(block);
                        continue;
                    } else {
                        // re-attach the block; a mapping that is another block's stays
                        cacheMap.remove(new Integer(block.number()), block);
                        block.attach(number);
                        if (load) {
                            try {
                                block.load();
                            } catch (IOException e) {
                                // The unmapped block goes back to the free list.
                                block.detach();
                                putBlock(block);
                                throw e;
                            }
                        }
                        // The mapping is added only after the load has succeeded.
                        cacheMap.put(key, block);
                        blockOps++;
                        return block;
                    }
                } else {
                    // block found in cache                
                    if (block.tryLock()) {
                        freeList.remove(block);
                        if (!load) {
                            // When the caller does not ask for a load, the cached contents are
                            // replaced by zeros.
                            block.init();
                        }
                        blockOps++;
                        return block;
                    }
                }                   
            }
            // otherwise wait for the block to be released
            // by another thread and try again
            try {
                // This point is reached only for a cached block that is held elsewhere. The wait
                // happens outside the monitor so the holder can call putBlock.
                block.waitForUnlock();
            } catch (InterruptedException e) {
                log.debug("getBlock: Interrupted waiting for block "
                        + block.number() + " to become available. Ignoring");
            }
        }
    }

    /**
     * Return the block after unlocking. Now also rearrages the free list.
     *
     * @param block
     * the block which should be returned to the free list.
     */
    protected final void putBlock(Block block) {
        synchronized (freeList) {
            // Only a block whose lock was actually released is linked back into the list.
            if (block.unlock()) {
                // Blocks just written or detached go to the head and are reused first by
                // removeFirst. Other blocks go to the tail, so recently used blocks are reused
                // last.
                if (block.old()) {
                    freeList.addFirst(block);
                } else {
                    freeList.addLast(block);
                }
                // wake up any other threads waiting for the free list
                freeList.notifyAll();
            }
        }
    }

    /**
     * Sets the lock handler for the dirty blocks. Only one lock handler
     * can be set. If called a second time a <code>IllegalStateException</code>
     * is thrown.
     * @param handler the lock handler.
     * @throws IllegalStateException if a handler has already been set.
     */
    protected final void setLockHandler(LockHandler handler) {
        if (lockHandler != null) {
            throw new IllegalStateException("LockHandler already set!");
        }
        lockHandler = new DirtyBlockLockHandler(this, handler);
        lockHandler.start();
    }

    /*-------------------------------------------------------< statistics >--+
    |                                                                       |
    |  The following methods provide statistical information about this     |
    |  cache and are mainly intended for testing and debugging.             |
    |                                                                       |
    +----------------------------------------------------------------------*/

    /**
     * Return the initial capacity of the cache. This denotes 
     * the number of blocks which are allocated when the cache is initialized.
     * @return the initial capacity of this cache
     * @see #init()
     * @see #setInitialCapacity(int)
     */
    int getInitialCapacity() {
        return initialCapacity;
    }

    /**
     * Return the maximum capacity of the cache. This denotes 
     * the number of blocks which may not be surpassed by this cache.
     * @return the maximum capacity of this cache
     * @see #setMaximumCapacity(int)
     */
    int getMaximumCapacity() {
        return maximumCapacity;
    }

    /**
     * Return the current size of the <code>BufferCache</code> in number
     * of blocks.
     * @return the current number of blocks allocated by this cache.
     */
    int getSize() {
        return size;
    }

    /**
     * Return the number of all block operations performed since last
     * recreation of the buffer cache or the last call of <code>resetCounters</code>.
     * This counts the number of <code>getBlock()</code> calls.
     * @return the number of block operations performed.
     * @see #resetCounters()
     * @see #getWriteBlockOps()
     * @see #getBlock(int,boolean)
     */
    public int getBlockOps() {
        return blockOps;
    }

    /**
     * Return the number of all write operations performed since last
     * recreation of the buffer cache or the last call of <code>resetCounters</code>.
     * This counts the number of blocks written back by the writer thread.
     * @return the number of write operations performed.
     * @see #resetCounters()
     * @see #getBlockOps()
     */
    int getWriteBlockOps() {
        return writeBlockOps;
    }

    /**
     * Only blocks currently on the free list are counted. Blocks locked by callers are not
     * included.
     */
    int getDirtyBlocks() {
        int dirtyBlockCounter = 0;
        synchronized (freeList) {
            for (Block b = freeList.head(); b != null; b = b.next()) {
                if (b.isDirty()) {
                    dirtyBlockCounter++;
                }
            }
        }
        return dirtyBlockCounter;
    }

    /**
     * Resets all statistical counters.
     * @see #getBlockOps()
     * @see #getWriteBlockOps()
     * @see #getDirtyBlocks()
     * @see #getSize()
     */
    void resetCounters() {
        synchronized (freeList) {
            blockOps = 0;
            writeBlockOps = 0;
        }
    }

    /*---------------------------------------------------------< inner class >--+
    |                                                                          |
    |  inner classes DirtyBlockLockHandler and WriteBlockBackHandler           |
    |                                                                          |
    +-------------------------------------------------------------------------*/

    private static final class DirtyBlockLockHandler extends Thread {
        private LockHandler lockHandler;
        private final BufferCache cache;
        
        /**
         * Create a new <code>DirtyBlockLockHandler</code>.
         */
        public DirtyBlockLockHandler(BufferCache cache, LockHandler handler) {
            super("DirtyBlockLockHandler");
            this.cache = cache;
            setDaemon(true);
            lockHandler = handler;
        }

        /**
         * Wait for writes to be enqueued, then hold the lock until all
         * outstanding writes are done.
         * The loop continues until the cache is closed.
         */
        public void run() {
            while (!cache.writesQueue.isClosed()) {
                try {
                    // wait for writes to be enqueued
                    cache.writesQueue.waitToWrite();
                } catch (InterruptedException e) {
                    log.debug("run: Interrupted while waiting for writes to be enqueued.");
                }
                // check again if the queue hasn't been stopped in the mean time
                if (!cache.writesQueue.isClosed()) {
                    // The handler's lock is held from the moment writes are pending until the
                    // outstanding count falls to zero.
                    lockHandler.lock();                    
                    try {
                        // wait for all outstanding writes to be flushed
                        cache.writesQueue.waitAllWritten();
                    } catch (InterruptedException e) {
                        log.debug("run: Interrupted while waiting for all outstanding writes to be terminated.");
                    }
                    lockHandler.unlock();                     
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("run: The writer queue has already been stopped, exiting handler");
                    }
                    break;
                }
            }
        }
    }

    /**
      * A processing thread for writing back blocks.
      */
     private static final class WriteBlockBackHandler extends Thread {
         /** we internally maintain a queue of blocks that have to be written to disk */
         private final Queue writesQueue;
         /** Counts the number of write operations outstanding. Makes waiting easy. */
         private final Counter writesOutstanding;

         /** reference back to the containing cache */
         private final BufferCache cache;

         /**
          * Create a new <code>WriteBlockBackHandler</code>
          */
         WriteBlockBackHandler(BufferCache cache) {
             super("WriteBlockBackHandler");
             this.cache = cache;
             writesQueue = new Queue(false);
             writesOutstanding = new Counter();
             setDaemon(true);
             // As a daemon, the writer does not keep the JVM alive, and it runs at the lowest
             // priority.
             setPriority(Thread.MIN_PRIORITY);
         }

         /**
          * Closes the queue
          */
         void close() {
             if (!writesQueue.isClosed()) {
                 writesQueue.close();
             }
         }

         /**
          * Check if the waiter queue is closed.
          * @return <code>true</code> if the queue is closed
          */
         boolean isClosed() {
             return writesQueue.isClosed();
         }

         /**
          * Enqueue the block for writing back.
          * @param block the block that has to be written
          */
         void enqueue(Block block) {
             // The counter is raised before queueing, so waitAllWritten cannot see zero while a
             // block is queued but not yet counted.
             writesOutstanding.increment();
             writesQueue.enqueue(block);
         }

         /**
          * Wait until all writes are performed
          * @throws InterruptedException if the thread is interrupted
          */
         void waitAllWritten() throws InterruptedException {
             writesOutstanding.waitUntilZero();
         }

         /**
          * Wait until a block is in the waiter queue
          * @throws InterruptedException if the thread is interrupted
          */
         void waitToWrite() throws InterruptedException {
             writesOutstanding.waitUntilNonZero();
         }

         /**
          * Process the blocks enqueued for writing back until the
          * queue is closed
          */
         public void run() {
             while (true) {
                 try {
                     Block block = (Block) writesQueue.dequeue();
                     try {
                         block.flush();
                         synchronized (cache.freeList) {
                             cache.writeBlockOps++;
                         }
                     } finally {
                         // Also when the write fails: the block (still dirty) goes back and the
                         // counter drops only after putBlock, so a waiter in waitAllWritten
                         // resumes once the block is back on the free list.
                         cache.putBlock(block);
                         writesOutstanding.decrement();
                     }
                 } catch (InterruptedException e) {
                     // An interrupt ends the thread only once the queue is closed. Other failures
                     // are printed and the loop goes on.
                     if (writesQueue.isClosed()) {
                         return;
                     }
                 } catch (Throwable t) {
                     t.printStackTrace();
                 }
             }
        }       
    }

    /*-------------------------------------------------< internal methods >--+
    |                                                                        |
    |  internal utility methods.                                             |
    |                                                                        |
    +-----------------------------------------------------------------------*/

    /**
     * Grow the block cache.
     */
    private void grow() {
        // Growth never passes the maximum. With initialCapacity 1000, maximumCapacity 100000 and
        // size 99500, only 500 blocks are added. New blocks go to the head so they are taken
        // first, and callers must hold the freeList monitor.
        int growCount = Math.min(initialCapacity, maximumCapacity - size);
        for (int t = 0; t < growCount; t++) {
            freeList.addFirst(new Block(fs));
        }
        size += growCount;
    }                         
}
