package com.day.util;

/**
 * A counter that threads can wait on.
 */
public final class Counter {

    private int count;

    /** how often the counter was raised, so a waiter misses no rise that is over again */
    private long raised;

    public synchronized void increment() {
        count++;
        raised++;
        notifyAll();
    }

    public synchronized void decrement() {
        count--;
        notifyAll();
    }

    public synchronized void waitUntilZero() throws InterruptedException {
        while (count != 0) {
            wait();
        }
    }

    /** Returns once the counter is non-zero or has been raised since the call. */
    public synchronized void waitUntilNonZero() throws InterruptedException {
        long seen = raised;
        while (count == 0 && raised == seen) {
            wait();
        }
    }
}
