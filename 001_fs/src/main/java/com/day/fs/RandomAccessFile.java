package com.day.fs;

import java.io.IOException;

/**
 * The host file as the device of a <code>FileSystem</code>, over
 * <code>java.io.RandomAccessFile</code>.
 */
class RandomAccessFile extends RandomAccess {

    private final java.io.RandomAccessFile file;

    /**
     * @param name the host file's path
     * @param mode "r" or "rw", as for <code>java.io.RandomAccessFile</code>
     */
    RandomAccessFile(String name, String mode) throws IOException {
        this.file = new java.io.RandomAccessFile(name, mode);
    }

    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    public long length() throws IOException {
        return file.length();
    }

    public void setLength(long length) throws IOException {
        file.setLength(length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        file.readFully(b, off, len);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    public void close() throws IOException {
        file.close();
    }
}
