package com.day.util;

/**
 * A lock that its owner may acquire again (each acquire needs a release) and that any thread
 * may release, so a block locked by one thread can be handed to the write-back thread.
 */
public final class Lock {

    /** the thread holding the lock, or null when it is free */
    private Thread owner;

    /** how often the owner holds the lock */
    private int holds;

    /** Waits until the lock is free or held by the current thread, then takes it. */
    public synchronized void acquire() throws InterruptedException {
        while (!tryAcquire()) {
            wait();
        }
    }

    /** Takes the lock if it is free or held by the current thread. */
    public synchronized boolean tryAcquire() {
        if (owner != null && owner != Thread.currentThread()) {
            return false;
        }
        owner = Thread.currentThread();
        holds++;
        return true;
    }

    /**
     * Gives back one hold, whichever thread calls.
     * @return true only when the lock has become free by this call
     */
    public synchronized boolean release() {
        if (holds == 0 || --holds > 0) {
            return false;
        }
        owner = null;
        notifyAll();
        return true;
    }

    /** Waits until no other thread holds the lock. */
    public synchronized void waitUntilReleased() throws InterruptedException {
        while (owner != null && owner != Thread.currentThread()) {
            wait();
        }
    }

    public synchronized String toString() {
        return owner == null ? "free" : owner.getName() + "x" + holds;
    }
}
