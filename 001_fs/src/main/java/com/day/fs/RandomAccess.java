package com.day.fs;

import java.io.EOFException;
import java.io.IOException;

/**
 * This abstract class defines the interface for a random access file
 * implementation.
 * <p>
 * Currently, the java.io.RandomAccessFile class does not exactly
 * match what FileSystem needs. This class might be very similar
 * to java.io.RandomAccessFile, or it might be much different, depending
 * on your implementation.
 *
 */
abstract class RandomAccess {

  /**
   * Sets the file-pointer offset, measured from the beginning of this
   * file, at which the next read or write occurs.
   *
   * @param      pos   the offset position, measured in bytes from the
   *                   beginning of the file, at which to set the file
   *                   pointer.
   * @exception  IOException  if <code>pos</code> is not a valid position
   *                     or if an I/O error occurs.
   */
  public abstract void seek(long pos) throws IOException;

  /**
   * Returns the length of this file.
   *
   * @return     the length of this file, measured in bytes.
   * @exception  IOException  if an I/O error occurs.
   */
  public abstract long length() throws IOException;

  /**
   * Sets the length of this File.
   *
   * @param length length of this File.
   * @throws IOException
   */
  public abstract void setLength(long length) throws IOException;

  /**
   * Reads a subarray as a sequence of bytes.
   * @param b the data buffer into which the data is read.
   * @param off the start offset of the data.
   * @param len the number of bytes to read.
   * @return the number of bytes read, or -1 at the end of the file.
   * @exception  IOException  If the first byte cannot be read for any reason
   * other than end of file, or if the random access file has been closed, or if
   * some other I/O error occurs.
   */
  public abstract int read(byte b[], int off, int len) throws IOException;

  /**
   * Reads exactly <code>len</code> bytes from this file into the byte
   * array, starting at the current file pointer.
   *
   * @param      b   the buffer into which the data is read.
   * @param      off  an int specifying the offset into the data.
   * @param      len   an int specifying the number of bytes to read.
   * @exception  EOFException  if this file reaches the end before reading
   *               all the bytes.
   * @exception  IOException   if an I/O error occurs.
   */
  public abstract void readFully(byte b[], int off, int len) throws IOException;

  /**
   * Writes a sub array of bytes to this file starting at the
   * current file pointer.
   * @param b the buffer containing the data.
   * @param off the start offset in the buffer.
   * @param len the number of bytes to write.
   * @exception  IOException  if an I/O error occurs.
   */
  public abstract void write(byte b[], int off, int len) throws IOException;

  /**
   * Closes this random access file stream and releases any system resources
   * associated with the stream. A closed random access file cannot perform
   * input or output operations and cannot be reopened.
   * @exception  IOException  if an I/O error occurs.
   */
  public abstract void close() throws IOException;

  /**
   * Reads a signed 32-bit big-endian integer from this file. This method
   * reads 4 bytes from the file, starting at the current file pointer.
   *
   * @return     the next four bytes of this file, interpreted as an
   *             <code>int</code>.
   * @exception  EOFException  if fewer than four bytes could be read.
   * @exception  IOException   if an I/O error occurs.
   */
  public final int readInt() throws IOException {
    // Uses a new 4-byte buffer on every call.
    byte[] b = new byte[4];
    // A single read call is made, so any result below 4 counts as end of file and is not retried.
    // This includes a short read or -1 at the end.
    if (read(b, 0, 4) < 4) {
      throw new EOFException();
    }
    // Masking undoes Java's signed bytes. Without it, byte 0x80 becomes -128 and its sign bits
    // would corrupt the higher bytes in the sum below.
    int ch1 = b[0] & 0xff;
    int ch2 = b[1] & 0xff;
    int ch3 = b[2] & 0xff;
    int ch4 = b[3] & 0xff;
    // Big-endian: bytes 00 00 01 02 give 258. The shifted ranges do not overlap, so + acts as |. A
    // first byte of 0x80 or more gives a negative result, for example ff ff ff ff gives -1.
    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
  }

}
