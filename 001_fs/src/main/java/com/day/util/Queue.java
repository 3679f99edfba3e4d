package com.day.util;

import java.util.LinkedList;

/**
 * A blocking queue of objects between threads. Once closed, waiting takers are woken; they get
 * what is left and then an InterruptedException.
 */
public final class Queue {

    private final LinkedList items = new LinkedList();

    /** true: last in, first out; false: first in, first out */
    private final boolean lifo;

    private boolean closed;

    public Queue(boolean lifo) {
        this.lifo = lifo;
    }

    public synchronized void enqueue(Object item) {
        if (lifo) {
            items.addFirst(item);
        } else {
            items.addLast(item);
        }
        notifyAll();
    }

    /**
     * Waits for an item and takes it.
     * @throws InterruptedException when the queue is closed and empty, or the thread is interrupted
     */
    public synchronized Object dequeue() throws InterruptedException {
        while (items.isEmpty()) {
            if (closed) {
                throw new InterruptedException("queue closed");
            }
            wait();
        }
        return items.removeFirst();
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }
}
