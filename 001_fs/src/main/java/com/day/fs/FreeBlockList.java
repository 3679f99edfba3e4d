package com.day.fs;

/**
 * <code>FreeBlockList</code> implements a linked list in the style of the
 * <code>java.util.List</code> API.
 * <p/>
 * It is highly specialized on a blocks linked list and will only implement
 * the needed methods for block list handling.
 */
final class FreeBlockList {

    /** the first block */
    private Block head;

    /** the last block */
    private Block tail;

    /**
     * Returns <code>true</code> if this list is empty.
     *
     * @return <code>true</code> if this list is empty.
     */
    public final boolean isEmpty() {
        return this.head == null;
    }

    /**
     * Adds a block to the beginning of this list.
     *
     * @param block the block
     */
    public final void addFirst(Block block) {
        if (this.head != null) {
            // insertBefore links the new block ahead of the old head; on an empty list the block
            // becomes both head and tail.
            this.head.insertBefore(block);
        } else {
            this.tail = block;
        }
        // the block becomes the new head
        this.head = block;
    }

    /**
     * Add a block to the end of this list.
     *
     * @param block the block
     */
    public final void addLast(Block block) {
        if (this.tail != null) {
            this.tail.insertAfter(block);
        } else {
            this.head = block;
        }
        this.tail = block;
    }

    /**
     * Remove the specified block from this blocks linked list.
     *
     * @param block the block to remove
     */
    public final void remove(Block block) {
        // Head and tail move to the block's neighbours before block.remove() unlinks it. The block
        // must belong to this list, or head and tail are left unchanged.
        if (block == this.head) {
            this.head = block.next();
        }
        if (block == this.tail) {
            this.tail = block.previous();
        }
        block.remove();
    }

    /**
     * Remove the first block in this linked list.
     *
     * @return the first block
     *
     * @throws IllegalStateException if this list is empty
     */
    public final Block removeFirst() {
        if (this.head != null) {
            Block head = this.head;
            remove(head);
            return head;
        }
        // An empty list throws instead of returning null.
        throw new IllegalStateException("List is empty");
    }

    /**
     * Return the first block in this list.
     *
     * @return the first block
     */
    public final Block head() {
        // Returns null when the list is empty.
        return this.head;
    }
}
