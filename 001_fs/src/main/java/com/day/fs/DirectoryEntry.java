package com.day.fs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A directory entry
 */
final class DirectoryEntry {

    /** offset of the 'next' field (4 bytes) */
    static final int OFS_NEXT = 0;
    /** offset of the 'ext' field (4 bytes) */
    static final int OFS_EXT = 4;
    /** offset of the 'inode' field (4 bytes) */
    static final int OFS_INODE = 8;
    /** offset of the name */
    static final int OFS_NAME = 12;

    /** the directory entry */
    private final int header;
    
    /** the associated file system */
    private final FileSystem fs;
    
    /** the next directory entry */
    private int next;
    /** the extended directory */
    private int ext;
    /** the inode number */
    private int inode;
    /** the name */    
    private String name;

    /**
     * Create a new directory entry, allocating a new header block
     * @param fs the parent filesystem
     * @param inode the associated inode
     * @param name the entry name
     */
    DirectoryEntry(
            FileSystem fs,
            int inode,
            String name) throws IOException {
        Block b = fs.allocBlock();
        try {
            this.fs = fs;
            this.header = b.number();
            this.inode = inode;
            this.name = name;
            init(b);
        } finally {
            // The block is returned even if init throws.
            fs.putBlock(b);
        }
    }

    /**
     * Load an existing directory entry
     * @param fs the parent filesystem
     * @param header the header number
     */
    DirectoryEntry(FileSystem fs, int header) throws IOException {
        this.fs = fs;
        this.header = header;
        load();
    }

    //----------------------------------------------< persistence >--

    /**
     * Initialize the directory entry in the filesystem
     */
    final void init(Block b) throws IOException {
        // Header layout: next at 0, ext at 4, inode at 8, and the name from byte 12. For a new
        // entry, next and ext are still 0 here.
        b.setInt(OFS_NEXT, next);
        b.setInt(OFS_EXT, ext);
        b.setInt(OFS_INODE, inode);
        setName(b, name);
        // increase link count to inode
        Inode inode = null;
        try {
            inode = fs.getInode(this.inode);
            // Every entry adds one link to its inode. The inode is put back even if incrementing
            // throws.
            inode.incrementLinks();
        } finally {
            if (inode != null) {
                fs.putInode(inode);
            }
        }
    }

    /**
     * Load the directory entry
     */
    final void load() throws IOException {
        Block b = fs.getBlock(header);
        if (b == null) {
            throw new IOException("Header " + header + " not found.");
        }
        try {
            next = b.getInt(OFS_NEXT);
            ext = b.getInt(OFS_EXT);
            // The name is not read here. name() loads it on first use.
            inode = b.getInt(OFS_INODE);
        } finally {
            fs.putBlock(b);
        }
    }

    /**
     * Update the <code>next</code> field of this directory entry
     * in the filesystem
     * @param next the next entry
     */
    final void setNext(int next) throws IOException {
        Block b = fs.getBlock(header);
        if (b == null) {
            throw new IOException("Header " + header + " not found.");
        }
        try {
            b.setInt(OFS_NEXT, next);
            // The cached field changes only after the block has been updated.
            this.next = next;
        } finally {
            fs.putBlock(b);
        }
    }

    /**
     * Return the next directory entry
     * @return the next directory entry
     */
    final int next() {
        return next;
    }

    /**
     * Return the extended directory block part
     * @return the extened directory entry
     */
    final int ext() {
        return ext;
    }
    
    /** 
     * Return the header number;
     * @return the header number
     */
    final int header() {
        return header;
    }

    /**
     * Return the name
     * @return the name
     */
    final String name() {
        if (name == null) {            
            try {
                name = getName();
            } catch (IOException e) {
                // A read failure is replaced by a placeholder, which is cached, so later calls do
                // not retry the read.
                name = "-- ILLEGAL --";
            }
        }
        return name;
    }
        
    /** 
     * Return the inode number of this entry
     * @return the inode number.
     */
    final int inode() {
        return inode;
    }

    /** Delete the directory entry */
    final void delete() throws IOException {
        Inode inode = null;
        try {
            inode = fs.getInode(this.inode);
            // The link count is lowered before any block of the entry is freed.
            inode.decrementLinks();
        } finally {
            if (inode != null) {
                fs.putInode(inode);
            }
        }
        Block b = fs.getBlock(header);
        if (b == null) {
            throw new IOException("Header " + header + " not found.");
        }
        try {
            // delete extended blocks
            Block e = fs.getBlock(b.getInt(OFS_EXT));
            while (e != null) {
                Block old = e;
                e = fs.getBlock(e.getInt(OFS_EXT));
                fs.freeBlock(old);
            }
        } finally {
            // The header is freed even if freeing an extension block throws.
            fs.freeBlock(b);
        }
    }

    /**
     * Set the name field
     * @param name the name 
     */    
    private final void setName(
            Block header,
            String name)
            throws IOException {
        if (header == null) {
            throw new NullPointerException("header");
        }
        Block b = header;
        // writeUTF puts a 2-byte length first, so the name "abc" encodes to 5 bytes. An encoding
        // longer than 65535 bytes throws UTFDataFormatException.
        byte[] data = stringToUTF(name);
        try {
            int ofs = 0;
            while (true) {
                // Each block holds blockSize - 12 bytes of the name. With a block size of 512, a
                // 1200-byte encoding fills 500 + 500 + 200 bytes over three blocks.
                ofs += b.setBytes(OFS_NAME, data, ofs, data.length - ofs);
                if (ofs >= data.length) {
                    break; 
                }
                Block e = fs.allocBlock();
                b.setInt(OFS_EXT, e.number());
                // The header block belongs to the caller. Only extension blocks are returned here.
                if (b != header) {
                    fs.putBlock(b);
                }
                b = e;
            }
        } finally {
            if (b != header) {
                fs.putBlock(b);
            }
            // The ext field is refreshed from the header even when allocating a block fails.
            this.ext = header.getInt(OFS_EXT);
        }
    }
    
    /**
     * Return the name field
     * @return the name field string
     */    
    private final String getName() throws IOException {
        Block b = fs.getBlock(header);
        if (b == null) {
            throw new IOException("Header " + header + " not found.");
        }
        Block e;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(128);
            byte[] data = new byte[fs.blockSize() - OFS_NAME];
            while (b != null) {
                b.getBytes(OFS_NAME, data, 0, data.length);
                // append to buffer
                bos.write(data);
                // load extended block
                e = fs.getBlock(b.getInt(OFS_EXT));
                // Each block is released before moving on. The finally releases only a block still
                // held when an exception occurs.
                fs.putBlock(b);
                b = e;
            }
            // The trailing zeros of the last block are appended too. readUTF stops at the length
            // in the prefix, so they are ignored.
            return UTFToString(bos.toByteArray());
        } finally {
            if (b != null) {
                fs.putBlock(b);
            }
        }
    }

    /**
     * Convert a string to a byte array with the Java UTF encoding
     * @param s the string
     * @return the encoded byte array      
     */
    private static byte[] stringToUTF(String s) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(128);
        DataOutputStream dos = new DataOutputStream(bo);
        // write the string on the stream
        dos.writeUTF(s);
        // flush the stream
        dos.flush();
        // finally return the UTF data as byte array
        return bo.toByteArray();
    }

    /**
     * Convert from UTF to String.
     * @param utf the utf data
     * @return the decoded string  
     */
    private static String UTFToString(byte[] utf) throws IOException {
        ByteArrayInputStream bi = new ByteArrayInputStream(utf);
        DataInputStream dis = new DataInputStream(bi);
        return dis.readUTF();
    }
}
