/*
 * Implements an inode kept in one header block. The block holds the type, link count and size, the
 * roots of single, double and triple indirection trees, and direct data block numbers; in-memory
 * caches mirror these numbers. Byte reads and writes map a position to a data block through those
 * layers, and writes allocate missing data and indirection blocks along the way. A directory uses
 * the same data space as a hash table of 4-byte chain heads, each leading to a chain of
 * DirectoryEntry records; the table modulus follows the entry count and a change rehashes
 * everything. Visitors walk every referenced block to list names, zero data or free all blocks,
 * and each block taken with fs.getBlock is handed back with fs.putBlock.
 */
package com.day.fs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Instances are shared among holders. Each holder calls addReference and later releaseReference,
 * and the on-disk blocks are freed only when that count reaches zero with no links left. The links
 * and size values are cached here and written to the header each time they change.
 */
class Inode {

    /**
     * hash modulo values for optimal distribution.
     */
    private static final int[] hashes = { 163, 4513, 20897, 65521 };
    
    /**
     * load factor for switching to the next hash size.
     */
    private static final double loadFactor = 0.75;


    ///////////////////////////////////////////////////////////////
    // header layout
    // --------------------------------------------------------------
    // | type  | links | size  | trp_i | dbl_i | sng_i | directs |
    // --------------------------------------------------------------
    ///////////////////////////////////////////////////////////////

    /**
     * field offsets
     */
    private static final int OFS_TYPE     = 0;
    /**
     * Each header field is a 4-byte int, so the direct block numbers start at byte 24 and run to
     * the end of the header block.
     */
    private static final int OFS_LINKS    = 4;
    private static final int OFS_SIZE     = 8;
    private static final int OFS_TRPIND   = 12;
    private static final int OFS_DBLIND   = 16;
    private static final int OFS_SNGIND   = 20;
    private static final int OFS_DIRECT   = 24;

    /** file system */
    protected final FileSystem fs;

    /** inode header */
    protected final int header;
    
    /** inode type */
    int type;
    
    /** inode links */
    int links;
    
    /** inode size */
    int size;

    /** inode last modification time */
    private long mtime;
    
    /**
     * entry count modulo value for hashing
     */
    private int hash;
    
    /**
     * Count of in-memory holders, separate from the on-disk link count. It starts at zero, so a
     * holder must call addReference before releaseReference.
     */
    private int references;

    /**
     * Root of the triple-indirection tree, tied to the header field from getOfsTrpInd. Its number
     * stays 0 until a write past the double-indirect range allocates it.
     */
    private ReferenceBlock tripleIndirectCache;

    private ReferenceBlock doubleIndirectCache;

    private ReferenceBlock singleIndirectCache;

    /**
     * Copy of the header's direct block numbers, one per 4-byte slot after the direct offset; 0
     * marks an unallocated block. getDirectBlock updates this copy and the header together when it
     * allocates.
     */
    private int[] directCache;

    /**
     * Creates a new inode in the given header block. The type comes from the argument, links and
     * size start at 0, and init writes all three to the header. This constructor does not put the
     * block back.
     */
    Inode(FileSystem fs, Block header, int type) throws IOException {
        this.fs = fs;
        this.header = header.number();
        this.type = type;
        this.mtime = System.currentTimeMillis();
        init(header);
    }

    /**
     * Reads an existing inode from a header block that the caller already holds and puts back
     * itself.
     */
    Inode(FileSystem fs, Block header) throws IOException {
        this.fs = fs;
        this.header = header.number();
        load(header);
    }

    /**
     * Reads an existing inode by header block number, fetching the block and putting it back in
     * the finally even when load throws.
     */
    Inode(FileSystem fs, int header) throws IOException {
        this.fs = fs;
        this.header = header;
        Block headerBlock = null;
        try {
            headerBlock = fs.getBlock(header);
            load(headerBlock);
        } finally {
            if (headerBlock != null) {
                fs.putBlock(headerBlock);
            }
        }
    }
    
    /**
     * A null block means the header number could not be fetched. The hash table starts at the
     * smallest modulus because a new inode has no entries.
     */
    protected void init(Block header) throws IOException {
        if (header == null) {
            throw new IOException("Header " + this.header + " not found.");
        }
        header.setInt(getOfsType(), type);
        header.setInt(getOfsLinks(), links);
        header.setInt(getOfsSize(), size);
        preloadBlockCaches(header);
        hash = hashes[0];
    }

    protected void load(Block header) throws IOException {
        if (header == null) {
            throw new IOException("Header " + this.header + " not found.");
        }
        type = header.getInt(getOfsType());
        links = header.getInt(getOfsLinks());
        size = header.getInt(getOfsSize());
        
        preloadBlockCaches(header);
        
        // Any type other than directory, file or symlink means the block is not an inode header.
        if (type != Stat.DIRECTORY 
                && type != Stat.FILE
                && type != Stat.SYMLINK) {
            throw new IOException("not an inode: " + String.valueOf(this.header));
        }
        // The modulus is not stored on disk; it is recomputed from size, which for a directory is
        // its entry count. link and unlink keep hash equal to getOptimalHashTableSize(size), so
        // both values agree after a reload.
        hash = getOptimalHashTableSize(size);
    }

    private void preloadBlockCaches(Block header) {
        // There is one int slot for each 4 bytes after the direct offset. With a 512-byte block
        // that gives (512 - 24) / 4 = 122 direct blocks.
        directCache = new int[(fs.blockSize() - getOfsDirect()) >> 2];
        for (int i=getOfsDirect(); i < fs.blockSize(); i+=4) {
            directCache[(i-getOfsDirect()) >> 2] = header.getInt(i);
        }
        // The three roots carry a nonzero header offset, which marks them as masters. When they
        // allocate their indirection block they write its number back into the header, and
        // setNumber refuses to readdress them.
        singleIndirectCache = new ReferenceBlock(getOfsSngInd(), header.getInt(getOfsSngInd()));
        doubleIndirectCache = new ReferenceBlock(getOfsDblInd(), header.getInt(getOfsDblInd()));
        tripleIndirectCache = new ReferenceBlock(getOfsTrpInd(), header.getInt(getOfsTrpInd()));
    }

    /**
     * Fetches the header on each call and updates the cached count and the stored count together.
     */
    final void incrementLinks() throws IOException {
        Block header = fs.getBlock(this.header);
        if (header == null) {
            throw new IOException("Header " + this.header + " not found.");
        }
        header.setInt(getOfsLinks(), ++links);
        fs.putBlock(header);
    }

    final void decrementLinks() throws IOException {
        Block header = fs.getBlock(this.header);
        if (header == null) {
            throw new IOException("Header " + this.header + " not found.");
        }
        header.setInt(getOfsLinks(), --links);
        fs.putBlock(header);
    }

    /**
     * Not synchronized; the count lives only in memory.
     */
    public final void addReference() {
        references++;
    }

    /**
     * Returns true when the last holder lets go. If no directory links remain at that point, the
     * data, indirection and header blocks are all freed before returning.
     */
    public final boolean releaseReference() throws IOException {
        references--;
        if (references == 0) {
            if (links == 0) {
                // cleanup all blocks
                delete();
            }
            return true;
        }
        return false;
    }

    private final void delete() throws IOException {
        // All data and indirection blocks are freed before the header block itself.
        this.accept(new FileBlockDeallocator());
        Block header = fs.getBlock(this.header);
        if (header == null) {
            throw new IOException("Header " + this.header + " not found.");
        }
        fs.freeBlock(header);
    }

    public final boolean isDirectory() {
        return type == Stat.DIRECTORY;
    }

    private final void checkDirectory() throws IOException {
        if (!isDirectory()) {
            throw new IOException("not a directory");
        }
    }

    public final int size() {
        return size;
    }
    
    /**
     * Does nothing when the size is unchanged, which skips a header fetch; otherwise it writes
     * through to the header at once.
     */
    public final void setSize(int size) throws IOException {
        if (size == this.size) {
            return;
        }
        this.size = size;
        Block header = fs.getBlock(this.header);
        if (header == null) {
            throw new IOException("Header " + this.header + " not found.");
        }
        header.setInt(getOfsSize(), size);
        fs.putBlock(header);
    }

    public final long getLastModificationTime() {
        return mtime;
    }

    /**
     * Sets only the in-memory field; the header layout above has no field for the modification
     * time.
     */
    public void setLastModificationTime(long mtime) throws IOException {
        this.mtime = mtime;
    }

    public final void touch() throws IOException {
        setLastModificationTime(System.currentTimeMillis());
    }

    /**
     * Read bytes at a certain position of this inode.
     * @param position the start position in this inode
     * @param data the data array to write to
     * @param pos the position in the data array to start at 
     * @param count the number of bytes to read
     * @return the number of bytes actually read or -1 if the end of file is
     * reached.
     * @throws IOException if an i/o error occurs
     */
    public final int getBytes(int position, byte[] data, int pos, int count)
            throws IOException {
        // At or past size the read reports end of file with -1, even when count is 0.
        if (position >= size) {
            return -1;
        }
        if (count > size - position) {
            // truncate the count to the end of this file
            count = size - position;
        }
        Block block = getBlock(position);
        // A position with no allocated block reads as zeros, up to the end of that block.
        if (block == null) {
            // A hole reads as zeros only up to the end of its block, so the returned count stops
            // at the block boundary. With 512-byte blocks and mask 511: position 700 and count 200
            // give 700 & 511 = 188 and 324 bytes of room, so 200 zeros.
            count = Math.min(count, fs.blockSize() - (position & fs.mask()));
            byte[] empty = new byte[count];
            System.arraycopy(empty, 0, data, pos, count);
            return count;
        }
        // The block is read from the absolute position and may return fewer than count bytes; that
        // figure is passed through.
        int chunkLen = block.getBytes(position, data, pos, count);
        fs.putBlock(block);
        return chunkLen;
    }

    /**
     * For internal implementations only.  
     * Writes bytes at a certain position of this inode, allocating the
     * block if necessary, and grows the size if the written range extends
     * beyond it.
     * @return the number of bytes actually written
     */
    final int setBytes(int position, byte[] data, int pos, int count)
            throws IOException {
        // Allocates the target block and any indirection blocks above it, so a write into a hole
        // fills that hole.
        Block block = getOrCreateBlock(position);
        int chunkLen = block.setBytes(position, data, pos, count);
        fs.putBlock(block);
        // Only growth changes size. A write inside the current length leaves it as it is, and
        // nothing here shrinks a file.
        if (position + chunkLen > size()) {
            setSize(position + chunkLen);
        }
        return chunkLen;
    }

    private final Block getBlock(int position) throws IOException {
        return getBlock(position, false);
    }

    private final Block getOrCreateBlock(int position) throws IOException {
        return getBlock(position, true);
       
    }
    
    /**
     * Maps a byte position to its data block by checking it against the start of each range in
     * turn: direct, single, double, then triple indirect. With create false an unallocated block
     * can come back as null; with create true the missing blocks are allocated and recorded. The
     * header is held for the whole lookup because allocation may write block numbers into it, and
     * the finally puts it back on every path, including the capacity exception.
     */
    private final Block getBlock(int position, boolean create) throws IOException {
        
        // get header
        Block header = fs.getBlock(this.header);
        if (header == null) {
            throw new IOException("Header " + this.header + " not found.");
        }

        Block block = null;
        try {
            if (position < indirectStart()) {
                // direct
    
                int slot = position >> fs.shift();
                // The direct slot is the block index: with 512-byte blocks (shift 9), position
                // 1000 gives slot 1.
                block = getDirectBlock(header, slot, create);
    
            } else if (position < doubleIndirectStart()) {
                // indirect
    
                int slot = (position - indirectStart()) >> fs.shift();
                // The slot is the entry index within the single-indirect block, counted from the
                // start of that range.
                block = getIndirectBlock(header, slot, create);
    
            } else if (position < tripleIndirectStart()) {
                // double indirect
    
                int slot = (position - doubleIndirectStart()) >> fs.shift();
                // A reference block holds blockSize/4 numbers, so the bits above shift - 2 pick
                // the entry in the top block and the low bits pick the entry in the second level.
                // With 512-byte blocks (shift 9, 128 entries), position 200000 gives slot (200000
                // - 128000) >> 9 = 140, which splits into 140 >> 7 = 1 and 140 & 127 = 12.
                int slot0 = slot >> (fs.shift()-2);
                int slot1 = slot & (fs.mask() >> 2);
                block = getDoubleIndirectBlock(header, slot0, slot1, create);
    
            } else if (position < endOfFilePos()) {
                // triple indirection
    
                int slot = (position - tripleIndirectStart()) >> fs.shift();
                // The same split runs over three levels, top first. With 512-byte blocks, block
                // index 20000 in this range gives top 20000 >> 14 = 1, middle (20000 >> 7) & 127 =
                // 28 and bottom 20000 & 127 = 32, since 1 * 16384 + 28 * 128 + 32 = 20000.
                int slot0 = slot >> (fs.shift()-2);
                int slot1 = slot0 >> (fs.shift()-2);
                slot = slot & (fs.mask() >> 2);
                slot0 = slot0 & (fs.mask() >> 2);
                block = getTripleIndirectBlock(header, slot1, slot0, slot, create);
   
            } else {
                // Positions at or beyond endOfFilePos fall outside all four ranges.
                throw new IOException("out of file system capacity reading/writing beyond position " + endOfFilePos());
            }
        } finally {
            fs.putBlock(header);
        }
        return block;
    }

    /**
     * Returns the named subdirectory and creates it if the name is free; a symlink counts when it
     * resolves to a directory. Returns null when this inode is not a directory, or when the name
     * belongs to a file or to a link to a non-directory. Every inode fetched here but not returned
     * is handed back with fs.putInode.
     */
    public final Inode mkdir(String name) throws IOException {
        if (!isDirectory()) {
            return null;
        }
        Inode next = getDirectoryEntryEx(name);
        
        if (next == null) {
            return mkdirEx(name);
        } else if (next.isDirectory()) { 
            return next;
        } else if (next.type == Stat.SYMLINK) {
            // symbolic link
            next = fs.followSymLink(next);
            if (next == null) {
                return null;
            } else if (next.isDirectory()) {
                return next;
            } else {
                fs.putInode(next);
                return null;
            }
        } else if (next.type == Stat.FILE) {
            // regular file
            fs.putInode(next);
            return null;
        } else {
            fs.putInode(next);
            throw new IOException("unknown file type: " + next.type);
        }
    }
    
    /**
     * Creates a directory inode, links . to itself and .. to this directory, then links it here
     * under name. step counts how many of the first two links succeeded, so a failure undoes
     * exactly those, puts the new inode back and rethrows the original error. Errors raised during
     * the undo are dropped.
     */
    private final Inode mkdirEx(String name) throws IOException {
        Inode subDir = fs.createInode(Stat.DIRECTORY);
        int step = 0;
        try {
            subDir.link(".", subDir);
            step++;
            subDir.link("..", this);
            step++;
            link(name, subDir);
        } catch (IOException ioe) {
            if (step > 0) { try { subDir.unlink("."); } catch (IOException ign) {} }
            if (step > 1) { try { subDir.unlink(".."); } catch (IOException ign) {} }
            try { fs.putInode(subDir); } catch (IOException ign) {}
            throw ioe;
        }
        return subDir;
    }

    /**
     * Throws IOException for a non-directory. The order of the returned entries comes from the
     * lister's HashMap, not from the hash table.
     */
    public final DirEnt[] listNames() throws IOException {
        checkDirectory();
        FileNameLister lister = new FileNameLister();
        accept(lister);
        return lister.getFileList();
    }

    /**
     * Visits data blocks in direct, then indirect order and reports each indirection block after
     * the blocks it points to; the deallocator relies on that post-order. Block numbers come from
     * the caches, not from the header. The header is fetched only to fail early when it is
     * missing, and it is held until the walk ends.
     */
    public final void accept(InodeVisitor visitor) throws IOException {
        // get header
        Block header = fs.getBlock(this.header);
        if (header == null) {
            throw new IOException("Header " + this.header + " not found.");
        }

        try {
            // visit direct blocks
            for (int i=0; i < directCache.length; i++) {
                int number = directCache[i];
                // Zero marks an unallocated direct slot and is skipped.
                if (number != 0) {
                    visitor.visit(number);
                }
            }
    
            // visit indirect blocks
            visitSingleIndirect(singleIndirectCache, visitor);
            visitDoubleIndirect(doubleIndirectCache, visitor);
            visitTripleIndirect(tripleIndirectCache, visitor);
        } finally {
            fs.putBlock(header);
        }
    }

    /**
     * Visits every nonzero data block number listed in one single-indirect block, then reports the
     * block itself. A null or zero reference, as found in unused slots of higher levels, ends the
     * call at once.
     */
    private void visitSingleIndirect(ReferenceBlock refblock, InodeVisitor visitor)
            throws IOException {
        if (refblock == null) {
            return;
        }
        int blockNumber = refblock.getNumber();
        if (blockNumber == 0) {
            return;
        }

        // Children are loaded lazily by the one-argument getBlock. If the reference block cannot
        // be fetched, every entry is null and gets skipped.
        for (int i = 0; i < (fs.blockSize() >> 2); i++) {
            ReferenceBlock block = refblock.getBlock(i);
            if (block == null) {
                continue;
            }
            int number = block.getNumber();
            if (number != 0) {
                visitor.visit(number);
            }
        }
        visitor.visitIndirect(refblock.getNumber());
    }

    /**
     * Recurses into each of its blockSize/4 single-indirect children, then reports itself.
     */
    private void visitDoubleIndirect(ReferenceBlock refblock, InodeVisitor visitor)
            throws IOException {
        if (refblock == null) {
            return;
        }
        int blockNumber = refblock.getNumber();
        if (blockNumber == 0) {
            return;
        }
        // visit indirect block numbers
        for (int i = 0; i < (fs.blockSize() >> 2); i++) {
            visitSingleIndirect(refblock.getBlock(i), visitor);
        }
        visitor.visitDoubleIndirect(refblock.getNumber());
    }

    /**
     * The same recursion one level higher, with the triple-indirect root reported last.
     */
    private void visitTripleIndirect(ReferenceBlock refblock, InodeVisitor visitor)
            throws IOException {
        if (refblock == null) {
            return;
        }
        int blockNumber = refblock.getNumber();
        if (blockNumber == 0) {
            return;
        }
        // visit indirect block numbers
        for (int i = 0; i < (fs.blockSize() >> 2); i++) {
            visitDoubleIndirect(refblock.getBlock(i), visitor);
        }
        visitor.visitTripleIndirect(refblock.getNumber());
    }

    /**
     * Returns null for a non-directory rather than throwing, unlike listNames.
     */
    public final Inode getDirectoryEntry(String name) throws IOException {
        return isDirectory() ? getDirectoryEntryEx(name) : null;
    }
        
    /**
     * Looks up name in its hash slot and walks that slot's chain of DirectoryEntry records. A
     * match comes back as a fetched inode that the caller must put back. A slot whose block was
     * never allocated, or whose head is 0, means the name is absent.
     */
    private Inode getDirectoryEntryEx(String name) throws IOException {

        // Each slot is a 4-byte chain head, so slot n sits at byte 4n of the directory's data.
        // With modulus 163 the table spans bytes 0 to 651.
        int position = getSlot(name) << 2;
        
        // get block containing this entry
        Block block = getBlock(position);
        if (block == null) {
            return null;
        }
        // get offset of first entry for hash slot
        int header = block.getInt(position);
        // The data block is put back before the chain is walked, because entries are read by their
        // own header numbers.
        fs.putBlock(block);
        
        // iterate over entries
        while (header != 0) {
            DirectoryEntry entry =
                new DirectoryEntry(fs, header);

            if (entry.name().equals(name)) {
                return fs.getInode(entry.inode());
            }
            header = entry.next();
        }
        return null;
    }
    
    private final int getSlot(String name) {
        // String.hashCode may be negative, so the remainder can lie anywhere from -(hash - 1) to
        // hash - 1. Its absolute value gives a slot from 0 to hash - 1.
        return Math.abs(name.hashCode() % hash);
    }

    /**
     * Rehashes every entry under a new modulus, and the order of steps matters. Entries are
     * collected while the old chains are intact; then all data blocks are zeroed, with indirection
     * blocks kept; then the modulus changes so getSlot places each entry under it. Each entry's
     * next link is cut before relinking so no old chain survives. Size is not changed here; the
     * calling link or unlink adjusts it.
     */
    private final void reorganize(int hash)
            throws IOException {

        // acquire all file entries
        FileNameLister lister = new FileNameLister();
        accept(lister);

        // clear all blocks
        accept(new FileBlockCleaner());

        // distribute existing entries
        this.hash = hash;

        // Each listed DirEnt maps back to its DirectoryEntry record, which is reused rather than
        // recreated.
        Map map = lister.getFileMap();
        DirEnt[] dents = lister.getFileList();
        for (int i = 0; i < dents.length; i++) {
            DirectoryEntry entry = (DirectoryEntry) map.get(dents[i]);
            entry.setNext(0);
            link(dents[i].name, entry);
        }
    }    

    /**
     * Picks the first modulus whose 75% load bound exceeds size and falls back to the largest.
     * Size 100 is under 163 * 0.75 = 122.25, giving 163. Size 123 is not, but it is under 4513 *
     * 0.75 = 3384.75, giving 4513. Any size from 15673 up gives 65521.
     */
    private final static int getOptimalHashTableSize(int size) {
        int i = 0;
        for (; i < hashes.length - 1; i++) {
            if (size < hashes[i] * loadFactor) {
                break;
            }
        }
        return hashes[i];
    }
    
    /**
     * Adds a directory entry that points at inode, and refuses a duplicate name after putting the
     * found inode back. The modulus is sized for the entry count after the insert, so adding the
     * 123rd entry to a table of 163 rehashes into 4513 before the new entry goes in. If the insert
     * fails, the new DirectoryEntry record is deleted and size stays unchanged. The target's link
     * count is not touched here.
     */
    public final void link(String name, Inode inode) throws IOException {
        checkDirectory();
        Inode other = getDirectoryEntryEx(name);
        if (other != null) {
            fs.putInode(other);
            throw new IOException("entry already exists: " + name);
        }

        // resize hashtable if necessary
        int hash = getOptimalHashTableSize(size + 1);
        if (hash != this.hash) {
            // need to reorganize hashtable
            reorganize(hash);
        }
        
        // create new directory entry
        DirectoryEntry entry =
            new DirectoryEntry(fs, inode.header, name);

        // insert entry
        try {
            link(name, entry);
        } catch (IOException ioe) {
            try { entry.delete(); } catch (IOException ignore) {}
            throw ioe;
        }
        
        // Size, which for a directory is its entry count, goes up only after the insert succeeds.
        setSize(size + 1);
    }
        
    /**
     * Appends entry to the tail of its slot's chain, or makes it the head of an empty slot,
     * allocating the slot's data block if needed. Appending walks the whole chain, so the cost
     * grows with the chain's length.
     */
    private final void link(String name, DirectoryEntry entry) throws IOException {

        int position = getSlot(name) << 2;
        Block block = null;
        try {
            // get block containing this entry
            block = getOrCreateBlock(position);
            
            int first = block.getInt(position);
            if (first == 0) {
                // store direct offset
                block.setInt(position, entry.header());
            } else {
                DirectoryEntry current = new DirectoryEntry(fs, first);
                // find end of list
                while (current.next() != 0) {
                    current = new DirectoryEntry(fs, current.next());
                }
                // insert entry
                current.setNext(entry.header());
            }
            // The new entry always ends its chain, including an entry carried over from an old
            // chain during reorganize.
            entry.setNext(0);
        } finally {
            if (block != null) {
                fs.putBlock(block);
            }
        }

    }

    /**
     * Removes the named entry by splicing it out of its chain, then deletes its DirectoryEntry
     * record; an absent name does nothing. Only after a removal is the table resized for size - 1
     * and the count lowered, so removing one entry from 123 shrinks the modulus from 4513 back to
     * 163. The target inode's link count is not changed here.
     */
    public final void unlink(String name) throws IOException {
        checkDirectory();
        int position = getSlot(name) << 2;
        
        // get block containing this entry
        Block block = getBlock(position);
        if (block == null) {
            // does not exist
            return;
        }
        boolean unlinkDone = false;
        try {
            // get offset of first entry for hash slot
            int next = block.getInt(position);
            DirectoryEntry prev = null;
            
            // iterate over entries
            while (next != 0) {
                DirectoryEntry entry =
                    new DirectoryEntry(fs, next);
    
                if (entry.name().equals(name)) {
                    // adjust backward pointer
                    if (prev == null) {
                        // Removing the head rewrites the slot itself inside the data block, which
                        // the finally puts back.
                        block.setInt(position, entry.next());
                    } else {
                        prev.setNext(entry.next());
                    }
                    // The record is deleted only after nothing in the chain points at it.
                    entry.delete();
                    unlinkDone = true;
                    break;
                }
                prev = entry;
                next = entry.next();
            }
        } finally {
            fs.putBlock(block);
        }
        if (unlinkDone) {
            // resize hashtable if necessary
            int hash = getOptimalHashTableSize(size - 1);
            if (hash != this.hash) {
                // need to reorganize hashtable
                reorganize(hash);
            }
            
            setSize(size - 1);
        }
    }
    
    ///////////////////////////////////////////////////////////////
    final int directSize() {
        return directSize(fs.blockSize(), fs.shift());
    }
    
    /**
     * The number of direct slots times the block size: with 512-byte blocks (shift 9) that is 122
     * * 512 = 62464 bytes. The overloads that take blockSize and shift compute the same layout for
     * any geometry without consulting the file system.
     */
    final int directSize(int blockSize, int shift) {
        return (blockSize - getOfsDirect()) >>> 2 << shift;
    }

    ///////////////////////////////////////////////////////////////
    final int indirectStart() {
        return indirectStart(fs.blockSize(), fs.shift());
    }

    final int indirectStart(int blockSize, int shift) {
        return directSize(blockSize, shift);
    }

    ///////////////////////////////////////////////////////////////
    final int indirectSize() {
        return indirectSize(fs.blockSize(), fs.shift());
    }

    final int indirectSize(int blockSize, int shift) {
        // One single-indirect block holds blockSize/4 numbers, which is 128 * 512 = 65536 bytes
        // with 512-byte blocks. The double range therefore starts at 62464 + 65536 = 128000.
        return blockSize >>> 2 << shift;
    }

    ///////////////////////////////////////////////////////////////
    final int doubleIndirectStart() {
        return doubleIndirectStart(fs.blockSize(), fs.shift());
    }

    final int doubleIndirectStart(int blockSize, int shift) {
        return indirectStart(blockSize, shift) + indirectSize(blockSize, shift);
    }

    ///////////////////////////////////////////////////////////////
    final int doubleIndirectSize() {
        return doubleIndirectSize(fs.blockSize(), fs.shift());
    }

    final int doubleIndirectSize(int blockSize, int shift) {
        // This is 128 * 65536 = 8388608 bytes with 512-byte blocks, which puts the triple range at
        // 8516608.
        return (blockSize >>> 2) * indirectSize(blockSize, shift);
    }

    ///////////////////////////////////////////////////////////////
    final int tripleIndirectStart() {
        return tripleIndirectStart(fs.blockSize(), fs.shift());
    }

    final int tripleIndirectStart(int blockSize, int shift) {
        return doubleIndirectStart(blockSize, shift) + doubleIndirectSize(blockSize, shift);
    }

    ///////////////////////////////////////////////////////////////
    final int tripleIndirectSize() {
        return tripleIndirectSize(fs.blockSize(), fs.shift());
    }

    final int tripleIndirectSize(int blockSize, int shift) {
        // This is 128 * 8388608 = 1073741824 bytes with 512-byte blocks.
        return (blockSize >>> 2) * doubleIndirectSize(blockSize, shift);
    }

    ///////////////////////////////////////////////////////////////
    final int endOfFilePos() {
        return endOfFilePos(fs.blockSize(), fs.shift());
    }

    /**
     * With 512-byte blocks this gives 8516608 + 1073741824 = 1082258432, the first position that
     * cannot be addressed.
     */
    final int endOfFilePos(int blockSize, int shift) {
        return tripleIndirectStart(blockSize, shift) + tripleIndirectSize(blockSize, shift);
    }

    ///////////////////////////////////////////////////////////////

    private final Block getDirectBlock(Block header, int slot, boolean create)
            throws IOException {

        // An existing block, or any lookup without create, is fetched directly. For an unallocated
        // slot that means fetching block 0, and getBytes treats a null result as a hole.
        if (directCache[slot] != 0 || !create) {
            return fs.getBlock(directCache[slot]);
        }

        // The new number is written to the caller-held header and to the cache together, so the
        // two stay in step.
        Block block = fs.allocBlock(); 
        header.setInt(getOfsDirect() + (slot << 2), block.number());
        directCache[slot] = block.number();
        return block;
    }

    private final Block getIndirectBlock(Block header, int slot, boolean create)
            throws IOException {
        // Returns null only when the single-indirect block itself is missing and create is false.
        // An empty entry is fetched as block 0, like an empty direct slot.
        ReferenceBlock block = singleIndirectCache.getBlock(header, slot, create);
        if (block != null) {
            return fs.getBlock(block.getNumber());
        }
        return null;
    }

    /**
     * @param slot0 slot in the double indirection block instance
     * @param slot1 slot in the single indirection block instance
     */
    private final Block getDoubleIndirectBlock(Block header, int slot0, int slot1, boolean create)
            throws IOException {
        // Walks the root, then the second level, and each level allocates its missing reference
        // block or entry when create is true. Only the root writes into the header; lower levels
        // record their numbers in the parent reference block.
        ReferenceBlock block0 = doubleIndirectCache.getBlock(header, slot0, create);
        if (block0 == null) {
            return null;
        }
        ReferenceBlock block1 = block0.getBlock(header, slot1, create);
        if (block1 != null) {
            return fs.getBlock(block1.getNumber());
        }
        return null;
    }

    /**
     * @param slot0 slot in the triple indirection block instance
     * @param slot1 slot in the double indirection block instance
     * @param slot2 slot in the single indirection block instance
     */
    private final Block getTripleIndirectBlock(Block header, int slot0, int slot1, int slot2, boolean create)
            throws IOException {
        // Three levels, from top (slot0) to bottom (slot2), in the order that getBlock computes
        // them.
        ReferenceBlock block0 = tripleIndirectCache.getBlock(header, slot0, create);
        if (block0 == null) {
            return null;
        }
        ReferenceBlock block1 = block0.getBlock(header, slot1, create);
        if (block1 == null) {
            return null;
        }
        ReferenceBlock block2 = block1.getBlock(header, slot2, create);
        if (block2 != null) {
            return fs.getBlock(block2.getNumber());
        }
        return null;
    }
    
    /**
     * In-memory node of an indirection tree: a block number plus, once read, one child node for
     * each 4-byte entry of that block. Nodes are kept for the inode's lifetime, so later lookups
     * skip re-reading the reference blocks.
     */
    class ReferenceBlock {
        
        /**
         * Nonzero only for the three roots, where it is the header offset that holds the number.
         */
        private int offset;
        private int number;
        private ReferenceBlock[] blocks;
        
        public ReferenceBlock(int offset, int number) {
            this.offset = offset;
            this.number = number;
        }
        
        public ReferenceBlock(int number) {
            this(0, number);
        }
        
        public int getNumber() {
            return number;
        }
        
        /**
         * Moves a non-root node to another block and drops its loaded children, so they are read
         * again from the new block.
         */
        public void setNumber(int number) {
            if (offset != 0) {
                throw new IllegalStateException("Master indirection blocks cannot be readdressed.");
            }
            this.number = number;
            // clear cache
            blocks = null;
        }
        
        /**
         * Read-only child lookup used by the visitors, which loads all entries of the reference
         * block on first use. When the block cannot be fetched, the array stays all null and is
         * still kept, so those entries stay null on later calls.
         */
        public ReferenceBlock getBlock(int slot) throws IOException {
            // get block number in memory
            if (blocks == null) {
                ReferenceBlock[] blocks = new ReferenceBlock[fs.blockSize() >> 2];
                Block refblock = fs.getBlock(number);
                if (refblock != null) {
                    for (int i = 0; i < fs.blockSize(); i += 4) {
                        blocks[i >> 2] = new ReferenceBlock(refblock.getInt(i));
                    }
                    fs.putBlock(refblock);
                }
                this.blocks = blocks;
            }
            return blocks[slot];
        }

        /**
         * Child lookup that can grow the tree. On first use it reads the reference block's
         * entries; if that block is missing and create is true, it allocates it, records its
         * number (in the header for a root) and starts with all entries zero. Without create, a
         * missing block gives null and an unallocated entry comes back with number 0. With create,
         * a zero entry gets a newly allocated block, whose number goes into both the reference
         * block and the cached child.
         */
        public ReferenceBlock getBlock(Block header, int slot, boolean create) throws IOException {
            Block refblock = null;
            try {
                // get block number in memory
                if (blocks == null) {
                    refblock = fs.getBlock(number);
                    if (refblock == null) {
                        if (!create) {
                            return null;
                        }
                        // create a new indirection block
                        refblock = fs.allocBlock();
                        if (offset != 0) {
                            header.setInt(offset, refblock.number());
                        }
                        number = refblock.number();

                        blocks = new ReferenceBlock[fs.blockSize() >> 2];
                        for (int i=0; i < blocks.length; i++) {
                            blocks[i] = new ReferenceBlock(0);
                        }
                    } else {
                        blocks = new ReferenceBlock[fs.blockSize() >> 2];
                        for (int i = 0; i < fs.blockSize(); i += 4) {
                            blocks[i >> 2] = new ReferenceBlock(refblock.getInt(i));
                        }
                    }
                }
                // get targeted block
                if (blocks[slot].number != 0 || !create) {
                    return blocks[slot];
                }
                // create a new block for the slot
                if (refblock == null) {
                    // The reference block is fetched again only when the children came from the
                    // cache; the outer finally puts back every fetched or allocated reference
                    // block.
                    refblock = fs.getBlock(number);
                }
                Block block = null;
                try {
                    // Only the new block's number is needed here, so the block is put back
                    // straight away.
                    block = fs.allocBlock();  
                    refblock.setInt(slot << 2, block.number());
                    blocks[slot].number = block.number();
                } finally {
                    if (block != null) {
                        fs.putBlock(block);
                    }
                }
                return blocks[slot];
            } finally {
                if (refblock != null) {
                    fs.putBlock(refblock);
                }
            }
        }
    }
    
    /**
     * Collects every directory entry. It reads each 4-byte word of each data block as a chain head
     * and follows that chain.
     */
    class FileNameLister implements InodeVisitor {
        /**
         * Keys are DirEnt values built from an inode number and a name, mapped to the
         * DirectoryEntry records that reorganize relinks.
         */
        private final Map map = new HashMap(255);

        public FileNameLister() {
        }
        
        /**
         * The list is built from the map's keys, so its order is the HashMap's.
         */
        public final DirEnt[] getFileList() {
            Set keys = map.keySet();
            DirEnt[] dents = new DirEnt[keys.size()];
            return (DirEnt[]) keys.toArray(dents);
        }

        public final Map getFileMap() {
            return map;
        }

        public final void visit(int number) throws IOException {
            Block block = fs.getBlock(number);
            if (block == null) {
                throw new IOException("Block " + number + " not found.");
            }
            try {
                for (int offset=0; offset < block.size(); offset += 4) {
                    // get list offset
                    int next = block.getInt(offset);
                    // process all entries
                    while (next != 0) {
                        DirectoryEntry entry =
                            new DirectoryEntry(fs, next);
                        map.put(new DirEnt(entry.inode(), entry.name()), entry);
                        next = entry.next();
                    }
                }
            } finally {
                fs.putBlock(block);
            }
        }

        public final void visitIndirect(int number) {
        }

        public final void visitDoubleIndirect(int number) {
        }

        public final void visitTripleIndirect(int number) {
        }
    }

    /**
     * Frees every block the walk reports, data and indirection alike. accept's post-order means
     * children are freed before the blocks that list them.
     */
    class FileBlockDeallocator implements InodeVisitor {

        public FileBlockDeallocator() {
        }

        public final void visit(int number) throws IOException {
            freeBlock(number);
        }

        public final void visitIndirect(int number) throws IOException {
            freeBlock(number);
        }

        public final void visitDoubleIndirect(int number) throws IOException {
            freeBlock(number);
        }

        public final void visitTripleIndirect(int number) throws IOException {
            freeBlock(number);
        }
        
        private final void freeBlock(int number) throws IOException {
            Block block = fs.getBlock(number);
            if (block == null) {
                throw new IOException("Block " + number + " not found.");
            }
            fs.freeBlock(block);
        }
    }

    /**
     * Zeroes each data block so that all hash slots and file bytes read as 0. Indirection blocks
     * and the numbers they hold stay allocated.
     */
    class FileBlockCleaner implements InodeVisitor {

        public FileBlockCleaner() {
        }

        public final void visit(int number) throws IOException {
            Block block = fs.getBlock(number);
            if (block == null) {
                throw new IOException("Block " + number + " not found.");
            }
            try {
                block.clear();
            } finally {
                fs.putBlock(block);
            }
        }

        public final void visitIndirect(int number) {
        }

        public final void visitDoubleIndirect(int number) {
        }

        public final void visitTripleIndirect(int number) {
        }
    }
    
    /**
     * Header offsets are reached only through these protected accessors, so a subclass can move
     * any field by overriding a single method.
     */
    protected int getOfsType() {
        return OFS_TYPE;
    }

    protected int getOfsLinks() {
        return OFS_LINKS;
    }

    protected int getOfsSize() {
        return OFS_SIZE;
    }

    protected int getOfsTrpInd() {
        return OFS_TRPIND;
    }

    protected int getOfsDblInd() {
        return OFS_DBLIND;
    }

    protected int getOfsSngInd() {
        return OFS_SNGIND;
    }

    protected int getOfsDirect() {
        return OFS_DIRECT;
    }
}
