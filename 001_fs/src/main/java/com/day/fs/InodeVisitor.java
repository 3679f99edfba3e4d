package com.day.fs;

import java.io.IOException;

/**
 * This interface defines a callback mechanism for inode processing.
 *
 */
interface InodeVisitor {
  /**
   * Called for each direct block referenced by an inode.
   *
   * @param blockNumber the block number
   */
  void visit(int blockNumber) throws IOException;

  /**
   * Called for each singly indirect block referenced by an inode.
   *
   * @param blockNumber the block number
   */
  void visitIndirect(int blockNumber) throws IOException;

  /**
   * Called for each doubly indirect block referenced by an inode.
   *
   * @param blockNumber the block number
   */
  void visitDoubleIndirect(int blockNumber) throws IOException;

  /**
   * Called for each triply indirect block referenced by an inode.
   *
   * @param blockNumber the block number
   */
  void visitTripleIndirect(int blockNumber) throws IOException;
}
