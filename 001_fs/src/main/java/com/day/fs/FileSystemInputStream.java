/*
 * Reads the bytes of a file or symbolic link inode as an InputStream, with a byte position that
 * read, skip, mark and reset move. Each constructor leaves the stream holding one inode reference
 * taken from the FileSystem through getInode. close hands it back with putInode, or finalize does
 * if close was never called; after that, any call that checks the stream fails with an
 * IOException.
 */
package com.day.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <code>FileSystemInputStream</code> reads the contents of a file inode.
 */
public class FileSystemInputStream extends InputStream {

    private FileSystem fs;
    private Inode inode;
    /**
     * Offset of the next byte to read; set to -1 once the stream is closed.
     */
    private int pos;
    /**
     * Offset restored by reset; it starts at 0, so reset without a prior mark rewinds to the
     * beginning.
     */
    private int markPos;

    /**
     * Also accepts symbolic links, unlike the public constructors. The extra getInode
     * pairs with the putInode in close().
     */
    FileSystemInputStream(FileSystem fs, Inode inode) throws IOException {
        if (inode.type != Stat.FILE && inode.type != Stat.SYMLINK) {
            throw new IOException("Inode " + inode + " is not a file");
        }
        init(fs, inode);
        fs.getInode(inode);
    }

    public FileSystemInputStream(FileSystem fs, int inodeNumber)
            throws FileNotFoundException, IOException {
        Inode file = fs.getInode(inodeNumber);
        if (file == null || file.type != Stat.FILE) {
            // The non-file inode was already obtained, so it is put back before the exception to
            // keep getInode and putInode paired.
            if (file != null) {
                fs.putInode(file);
            }
            throw new FileNotFoundException("Not a file: inode(" + inodeNumber + ")");
        }
        init(fs, file);
    }

    public FileSystemInputStream(FileSystem fs, String name)
            throws FileNotFoundException, IOException {
        Inode inode = fs.getInode(name, true);
        if (inode == null || inode.type != Stat.FILE) {
            if (inode != null) {
                fs.putInode(inode);
            }
            throw new FileNotFoundException("Not a file: " + name);
        }
        init(fs, inode);
    }
    
    private void init(FileSystem fs, Inode node) {
        this.fs = fs;
        this.inode = node;
        this.pos = 0;
        this.markPos = 0;
    }
    
    public int available() throws IOException {
        checkOpen();
        // Bytes left from the position to the end of the inode, e.g. size 100 and pos 90 give 10.
        return this.inode.size() - this.pos;
    }

    public void close() throws IOException {
        if (this.inode != null) {
            try {
                fs.putInode(this.inode);
            } finally {
                this.inode = null;
                this.pos = -1;
            }
        }
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized void mark(int readlimit) {
        // readlimit is ignored; the mark holds until the next mark call.
        this.markPos = pos;
    }

    public synchronized void reset() throws IOException {
        checkOpen();
        this.pos = this.markPos;
    }

    public int read() throws IOException {
        checkOpen();
        byte[] bb = new byte[1];
        // The position advances only when exactly one byte comes back; any other count is reported
        // as end of stream.
        if (inode.getBytes(pos, bb, 0, 1) == 1) {
            pos++;
            return bb[0] & 255;
        }
        return -1;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        checkOpen();
        int rd = 0;
        int r;
        // getBytes may return fewer bytes than asked, so the loop keeps reading at the advanced
        // offset until len is filled or a non-positive count arrives.
        while ((r = inode.getBytes(pos, b, off, len)) > 0) {
            rd += r;
            pos += r;
            len -= r;
            off += r;
            if (len <= 0) {
                break;
            }
        }
        // Returns -1 only when the last count was negative and nothing was read; a partial read
        // returns its byte count.
        return r < 0 && rd == 0 ? -1 : rd;
    }

    public long skip(long n) throws IOException {
        checkOpen();
        if (n < 0) {
            return 0;
        }
        int avail = available();
        // Clamped to what is left, e.g. pos 90, size 100 and skip(20) move the position by 10 and
        // return 10.
        if (n > avail) {
            n = avail;
        }
        pos += n;
        return n;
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
