/*
 * Writes bytes into a file or symbolic link inode at a movable position. A constructor takes an
 * inode directly, loads one by number, or looks up a path, and each then runs init, which
 * truncates the inode unless append is set and puts the position at its end. close calls touch on
 * the inode and releases the reference with putInode, after which writes fail.
 */
package com.day.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <code>FileSystemOutputStream</code> writes the contents of a file inode.
 */
public class FileSystemOutputStream extends OutputStream {

    private FileSystem fs;
    private Inode inode;
    /**
     * Offset where the next write lands; set to -1 once the stream is closed.
     */
    private int pos;

    FileSystemOutputStream(FileSystem fs, Inode inode) throws IOException {
        this(fs, inode, false);
    }

    FileSystemOutputStream(FileSystem fs, Inode inode, boolean append) throws IOException {
        if (inode.type != Stat.FILE && inode.type != Stat.SYMLINK) {
            throw new IOException("Inode " + inode + " is not a file");
        }
        // Takes an extra reference on an inode the caller already holds; close releases it.
        fs.getInode(inode);
        init(fs, inode, append);
    }


    FileSystemOutputStream(FileSystem fs, int inodeNumber)
            throws FileNotFoundException, IOException {
        this(fs, inodeNumber, false);
    }

    FileSystemOutputStream(FileSystem fs, int inodeNumber, boolean append)
            throws FileNotFoundException, IOException {
        Inode file = fs.getInode(inodeNumber);
        if (file == null || file.type != Stat.FILE) {
            if (file != null) {
                // Releases the non-file inode before throwing so its reference is not left held.
                fs.putInode(file);
            }
            throw new FileNotFoundException("Not a file: inode(" + inodeNumber + ")");
        }
        init(fs, file, append);
    }

    public FileSystemOutputStream(FileSystem fs, String name)
            throws FileNotFoundException, IOException {
        this(fs, name, false);
    }

    public FileSystemOutputStream(FileSystem fs, String name, boolean append)
            throws FileNotFoundException, IOException {
        // A missing name is created as a regular file.
        Inode inode = fs.getOrCreateInode(name, Stat.FILE);
        init(fs, inode, append);
    }

    private void init(FileSystem fs, Inode inode, boolean append)
            throws IOException {
        if (fs == null) {
            throw new NullPointerException("fs");
        }
        if (inode == null) {
            throw new NullPointerException("inode");
        }
        // Truncates unless appending; pos is then read from the size, so writes start at 0 after
        // truncation, or at the old end when appending, e.g. size 40 gives pos 40.
        if (!append && inode.size() > 0) {
            inode.setSize(0);
        }
        this.fs = fs;
        this.inode = inode;
        this.pos = inode.size();
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) (b & 255) }, 0, 1);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        while (len > 0) {
            // setBytes may store fewer than len bytes; the offsets advance by the count written
            // and the loop repeats until every byte is stored.
            int w = inode.setBytes(pos, b, off, len);
            pos += w;
            off += w;
            len -= w;
        }
    }

    public void seek(int pos) throws IOException {
        checkOpen();
        // Moves the write position without comparing it to the inode's size.
        this.pos = pos;
    }

    /**
     * Nothing to flush here, since write passes every byte straight to the inode.
     */
    public void flush() {
    }

    public void close() throws IOException {
        if (this.inode != null) {
            inode.touch();
            fs.putInode(this.inode);
            this.pos = -1;
            this.inode = null;
        }
    }
    
    // -------------------------------------------------------------< Object >

    protected void finalize() throws IOException {
        if (this.inode != null) {
            close();
        }
    }

    // ------------------------------------------------------< implementation >

    protected void checkOpen() throws IOException {
        if (this.inode == null) {
            throw new IOException("Already closed");
        }
    }
}
