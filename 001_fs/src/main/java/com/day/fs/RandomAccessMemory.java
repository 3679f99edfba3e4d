package com.day.fs;

import java.io.EOFException;
import java.io.IOException;

/**
 * An implementation of RandomAccess that can be used for accessing
 * an array of memory. This might be extended to allow writing to
 * the memory.
 *
 */
class RandomAccessMemory extends RandomAccess {

  /** offset in data */
  private int position;

  /** the data that gets read */
  private byte[] data;

  /**
   * Constructs a new RandomAccess that can be used to read an
   * array of bytes.
   * @param data the bytes that will be read.
   */
  public RandomAccessMemory(byte[] data) {
    // The null check happens here, so every later null in data means the object was closed.
    if (data == null) {
      throw new NullPointerException("data");
    }
    this.data = data;
  }

  /**
   * {@inheritDoc}
   */
  public void seek(long position) throws IOException {
    // Valid positions are 0 to length-1. Seeking to the end is rejected, and on an empty array
    // every seek fails.
    if (position < 0 || position >= data.length) {
      throw new IOException(position + " outside valid range");
    }
    // The cast cannot lose bits because the position is already below data.length.
    this.position = (int)position;
  }

  /**
   * {@inheritDoc}
   */
  public long length() throws IOException {
    checkOpen();
    return data.length;
  }

  /**
   * Always throws an IOException as this is a read-only memory
   * implementation of RandomAccess.
   */
  public void setLength(long length) throws IOException {
    throw new IOException("file is read-only");
  }

  /**
   * {@inheritDoc}
   */
  public int read(byte[] b, int off, int len) throws IOException {
    checkOpen();
    // Clamps to between 0 and len. A zero or negative len, or a position at the end, yields -1.
    int available = Math.max(0, Math.min(len, data.length - position));
    if (available == 0) {
      return -1;
    }
    System.arraycopy(data, position, b, off, available);
    position += available;
    return available;
  }

  /**
   * {@inheritDoc}
   */
  public void readFully(byte[] b, int off, int len) throws IOException {
    // On a shortfall the position is moved to the end before throwing, so later reads return -1.
    if (data.length - position < len) {
      position = data.length;
      throw new EOFException("Not enough data available");
    }
    read(b, off, len);
  }

  /**
   * Always throws an IOException as this is a read-only memory
   * implementation of RandomAccess.
   */
  public void write(byte[] data, int offset, int count) throws IOException {
    throw new IOException("file is read-only");
  }

  /**
   * {@inheritDoc}
   */
  public void close() throws IOException {
    // Dropping the array is what checkOpen detects. length and read then throw.
    data = null;
  }

  /**
   * Throws an IOException if this RandomAccess has been closed.
   */
  private void checkOpen() throws IOException {
    if (data == null) {
      throw new IOException("already closed");
    }
  }
}
