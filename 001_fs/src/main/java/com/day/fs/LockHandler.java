package com.day.fs;

/**
 * This interface defines a lock handler.
 *
 */
public interface LockHandler {

    /**
     * Acquire the lock.
     */
    void lock();

    /**
     * Release the lock.
     */
    void unlock();
}
