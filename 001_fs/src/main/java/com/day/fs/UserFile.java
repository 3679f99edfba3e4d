package com.day.fs;

import java.io.IOException;

/**
 * A regular file opened by <code>FileSystem.open</code> or <code>creat</code>, read and written
 * at a position. Mode "r" refuses writes; any other mode allows reading and writing.
 */
public final class UserFile {

    private final FileSystem fs;
    private final String name;
    private final boolean writable;
    private Inode inode;
    private int pos;
    private boolean written;

    /**
     * Takes over the caller's reference to <code>inode</code>; close() gives it back.
     */
    UserFile(FileSystem fs, Inode inode, String name, String mode) {
        this.fs = fs;
        this.inode = inode;
        this.name = name;
        this.writable = !"r".equals(mode);
    }

    /** Sets the position of the next read or write; past the end leaves a hole when written. */
    public void seek(int pos) throws IOException {
        checkOpen();
        if (pos < 0) {
            throw new IOException("negative position " + pos + ": " + name);
        }
        this.pos = pos;
    }

    public int getFilePointer() throws IOException {
        checkOpen();
        return pos;
    }

    public int length() throws IOException {
        checkOpen();
        return inode.size();
    }

    /** @return the next byte (0..255), or -1 at the end of the file */
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /** @return the bytes read, up to len, or -1 at the end of the file */
    public int read(byte[] b, int off, int len) throws IOException {
        checkOpen();
        int rd = 0;
        int r = 0;
        // Inode.getBytes stops at a block boundary, so read on until len or the end of the file.
        while (len > 0 && (r = inode.getBytes(pos, b, off, len)) > 0) {
            rd += r;
            pos += r;
            off += r;
            len -= r;
        }
        return r < 0 && rd == 0 ? -1 : rd;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        if (!writable) {
            throw new IOException("opened read-only: " + name);
        }
        while (len > 0) {
            int w = inode.setBytes(pos, b, off, len);
            pos += w;
            off += w;
            len -= w;
        }
        written = true;
    }

    /** Gives the inode back; a file written to gets the current modification time. */
    public void close() throws IOException {
        if (inode != null) {
            try {
                if (written) {
                    inode.touch();
                }
                fs.putInode(inode);
            } finally {
                inode = null;
            }
        }
    }

    private void checkOpen() throws IOException {
        if (inode == null) {
            throw new IOException("already closed: " + name);
        }
    }
}
