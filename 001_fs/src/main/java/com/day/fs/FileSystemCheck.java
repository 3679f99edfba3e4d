package com.day.fs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The <code>FileSystemCheck</code> class runs a consistency check over a
 * <code>FileSystem</code> instance. It also provides methods to automatically
 * repair wrong information (like size or free block map) in the file system
 * header.
 */
public final class FileSystemCheck {

    /** the bitmap of blocks visited */
    private final Set blockMap;

    /** the bitmap of inodes visited */
    private final Set inodeMap;

    /** the link map */
    private final Map inodeLinks;

    /** the encountered errors */
    private final ArrayList errors;

    /** the inspected file system */
    private final FileSystem fs;

    /** block count */
    private int blocks;

    /** directory count */
    private int dirs;

    /** file count */
    private int files;

    /** size of all files */
    private int size;

    /** symbolic links count */
    private int symlinks;

    /**
     * Checks the given <code>FileSystem</code> instance.
     *
     * @param fs the file system
     *
     * @throws IOException if an I/O error occurs
     */
    public static FileSystemCheck scan(FileSystem fs) throws IOException {
        // The factory runs the whole scan before returning, so every getter and errors() reflect a
        // finished check.
        FileSystemCheck fsck = new FileSystemCheck(fs);
        fsck.scan();
        return fsck;
    }

    /**
     * ctor
     */
    private FileSystemCheck(FileSystem fs) {
        // Starts at 1 so the total includes the superblock; a file system holding only that block
        // and a root inode ends the scan with blocks == 2.
        this.blocks = 1; // already count superblock
        this.blockMap = new HashSet(9973);
        this.inodeMap = new HashSet(9973);
        this.inodeLinks = new HashMap(9973);
        this.errors = new ArrayList();
        this.fs = fs;
    }

    /**
     * Scans this <code>FileSystem</code> to find all occupied blocks.
     */
    private final void scan() throws IOException {
        // start with the root inode
        processInode(1, 0);
        // The per-block comparison only runs when the counted total differs from the superblock's
        // total; equal totals record no wasted or unallocated blocks.
        if (this.blocks != this.fs.superBlock.blocks()) {
            // search for wasted blocks
            for (int i = 1; i < this.fs.superBlock.blocks(); i++) {
                // Numbers run from 1 to blocks() - 1, so block 0 is never compared.
                if (!this.blockMap.contains(new Integer(i)) && !this.fs.superBlock.blockFree(i)) {
                    // block is not occupied and not marked as free
                    onBlockWasted(i);
                } else if (this.blockMap.contains(new Integer(i)) && this.fs.superBlock.blockFree(i)) {
                    // block is occupied but marked as free
                    onBlockNotAllocated(i);
                }
            }
        }
        
        // Example: 100 blocks of 512 bytes give 51200; any other reported size records a
        // repairable size error.
        long realSize = (long) this.fs.blocks() * this.fs.blockSize();
        if (realSize != this.fs.size()) {
            // file system's reported size does not match the size computed from its blocks
            onFileSystemSizeWrong(realSize, this.fs.size());
        }
    }

    /**
     * Returns if the errors encountered in this <code>FileSystem</code> are
     * repairable by this <code>FileSystemCheck</code>.
     *
     * @return if the errors are repairable
     *
     * @see FileSystemError#repairable()
     */
    public final boolean repairable() {
        // With no errors the loop never runs, so a clean check counts as repairable.
        FileSystemError[] errors = errors();
        for (int i = 0; i < errors.length; i++) {
            if (!errors[i].repairable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Try to repair this <code>FileSystem</code>. This may fail anytime.
     *
     * @throws IOException if an I/O error occurs while attempting to repair
     *          the file system.
     */
    public final void repair() throws IOException {
        // Every error's repair() runs, including non-repairable ones, which do nothing. The first
        // IOException stops the rest. Errors stay recorded afterwards, so hasErrors() still
        // returns true.
        FileSystemError[] errors = errors();
        for (int i = 0; i < errors.length; i++) {
            errors[i].repair();
        }
    }

    /**
     * Returns <code>true</code> if this <code>FileSystemCheck</code> has
     * detected errors.
     */
    public final boolean hasErrors() {
        return !this.errors.isEmpty();
    }

    /**
     * Returns all errors encountered during the check
     *
     * @return the encountered errors
     */
    public final FileSystemError[] errors() {
        // The array is sized exactly, so toArray fills and returns it; each call gives a new
        // array, and changing it leaves the recorded errors as they are.
        FileSystemError[] errors = new FileSystemError[this.errors.size()];
        errors = (FileSystemError[]) this.errors.toArray(errors);
        return errors;
    }

    /**
     * Returns the number of directory inodes.
     *
     * @return the number of directories
     */
    public final int getDirectories() {
        return this.dirs;
    }

    /**
     * Returns the number of visited regular file inodes. Symbolic links are
     * not included.
     *
     * @return the number of files
     */
    public final int getFiles() {
        return this.files;
    }

    /**
     * Returns the number of symbolic links.
     *
     * @return the number of symbolic links
     */
    public final int getSymbolicLinks() {
        return this.symlinks;
    }

    /**
     * Returns the number of blocks found
     *
     * @return the number of blocks found
     */
    public final int getBlocks() {
        return this.blocks;
    }

    /**
     * Returns the number of user data bytes in file and symbolic link inodes.
     *
     * @return the user data bytes
     */
    public final int getUserData() {
        return this.size;
    }

    /**
     * <code>onBlockNotFound</code> is called if a invalid block number was
     * encountered.
     *
     * @param number the non-existing block number
     * @param parent the block number containing the reference to the missing
     *               block.
     */
    private void onBlockNotFound(int number, int parent) {
        this.errors.add(new IllegalBlockReferenceError(number, parent));
    }

    /**
     * <code>onBlockDoublyAllocated</code> is called if a block reference
     * appears twice or more in the file system.
     *
     * @param number the doubly allocated block
     * @param parent the block number containing the duplicate reference
     */
    private void onBlockDoublyAllocated(int number, int parent) {
        this.errors.add(new DoubleBlockUsageError(number, parent));
    }

    /**
     * <code>onBlockWasted</code> is called if a block was not encountered
     * during the scan, but not marked as free
     *
     * @param number the non-free but unallocated block
     */
    private void onBlockWasted(int number) {
        this.errors.add(new BlockUnusedError(number));
    }

    /**
     * <code>onBlockNotAllocated</code> is called if a block was encountered
     * during the scan, but marked as free.
     *
     * @param number the allocated block marked as free.
     */
    private void onBlockNotAllocated(int number) {
        this.errors.add(new BlockInUsageError(number));
    }
    
    /**
     * <code>onFileSystemSizeWrong</code> is called if the file system's
     * reported size does not match the size computed from its blocks.
     * 
     * @param realSize the size computed from the number of blocks
     * @param size the file system's reported size
     */
    private void onFileSystemSizeWrong(long realSize, long size) {
        this.errors.add(new FileSystemSizeWrongError(realSize, size));
    }

    /**
     * <code>processInode</code> is called for each inode reference encountered.
     * It scans the inode contents (if readable) and checks for inconsistencies.
     *
     * @param number the inode number to process
     * @param parent the parent block number
     *
     * @throws IOException if an I/O error occurs
     */
    private void processInode(int number, int parent) throws IOException {
        // Inode numbers are block numbers: the same key marks occupancy in blockMap and collection
        // in inodeMap.
        Integer key = new Integer(number);

        // check if inode was visited before
        if (this.blockMap.contains(key)) {
            // block is already used by another inode
            onBlockDoublyAllocated(number, parent);
            return;
        }

        // The duplicate test comes before getBlock. Neither error path marks the number as
        // visited.
        Block inodeBlock = this.fs.getBlock(number);
        if (inodeBlock == null) {
            onBlockNotFound(number, parent);
            return;
        }

        // mark as visited
        this.blockMap.add(key);
        // The block is marked before the inode is parsed, so an unparsable inode still counts as
        // occupied and is not reported as wasted.
        this.inodeMap.add(key);
        this.blocks++;

        // create inode
        Inode inode = null;
        // Both failure kinds record the same error and put the block back, since the final
        // putBlock below is never reached.
        try {
            inode = this.fs.getStructuredBlockFactory().createInode(this.fs, inodeBlock);
        } catch (IllegalStateException ise) {
            this.errors.add(new InvalidInodeError(inodeBlock.number()));
            this.fs.putBlock(inodeBlock); // put block back
            return;
        } catch (IOException ioe) {
            this.errors.add(new InvalidInodeError(inodeBlock.number()));
            this.fs.putBlock(inodeBlock); // put block back
            return;
        }

        // check file state
        if (inode.isDirectory()) {
            this.dirs++;
        } else if (inode.type == Stat.FILE) {
            // regular file
            this.files++;
            // Files and symbolic links add their size to the user data total; directories and
            // other types add nothing.
            this.size += inode.size;
        } else if (inode.type == Stat.SYMLINK) {
            // symbolic link
            this.symlinks++;
            this.size += inode.size;
        }

        // The collector marks this inode's data and indirect blocks as visited and, for
        // directories, gathers child inode numbers.
        FileBlockCollector collector = new FileBlockCollector(inode);
        inode.accept(collector);

        // recurse into inodes with depth-first
        for (Iterator iter = collector.entries().iterator(); iter.hasNext();) {
            // Children run only after all of this inode's blocks are marked. The entries set has
            // no fixed order, and recursion depth grows with directory nesting.
            Integer inodeNumber = (Integer) iter.next();
            processInode(inodeNumber.intValue(), number);
        }

        // The inode block stays held through the recursion and is put back only after every child
        // is done.
        this.fs.putBlock(inodeBlock); // put back
    }

    /**
     * Adds a hard link to the links map.
     *
     * @param inode the inode number the link points to
     * @param name the name of the link
     */
    private void addLink(Integer inode, String name) {
        // One list per inode number. Each directory entry pointing at an inode appends its name,
        // so an inode reached through two names holds both.
        ArrayList al = (ArrayList) this.inodeLinks.get(inode);
        if (al == null) {
            al = new ArrayList();
            this.inodeLinks.put(inode, al);
        }
        al.add(name);
    }

    //---------------------------------------------------------< inner errors >
    /**
     * Base class for all errors.
     */
    private abstract class Error implements FileSystemError {

        /** error message */
        private final String msg;

        /**
         * Inside FileSystemCheck, Error names this inner class, not java.lang.Error. Error classes
         * are inner, not static, so repair() can reach the outer fs.
         */
        Error(String msg) {
            this.msg = msg;
        }

        public abstract void repair() throws IOException;

        public final String toString() {
            return this.msg;
        }
    }

    /**
     * Error recorded when a block references a non-existing block.
     */
    private final class IllegalBlockReferenceError extends Error {

        public IllegalBlockReferenceError(int number, int parent) {
            super("*** ERR: block number " + parent + " references illegal block number "
                    + number);
        }

        public final void repair() throws IOException {
            // not repairable
        }

        public final boolean repairable() {
            return false;
        }
    }

    /**
     * Error recorded when a block is referenced more than once.
     */
    private final class DoubleBlockUsageError extends Error {

        public DoubleBlockUsageError(int number, int parent) {
            super("*** ERR: block number " + parent + " doubly references block number "
                    + number);
        }

        public void repair() throws IOException {
            // not repairable
        }

        public final boolean repairable() {
            return false;
        }
    }

    /**
     * Error recorded when a block is not used but not marked as free.
     */
    private final class BlockUnusedError extends Error {

        /** block number */
        private final int number;

        public BlockUnusedError(int number) {
            super("*** ERR: block number " + number + " not used but not marked as free");
            this.number = number;
        }

        public void repair() throws IOException {
            // The repair changes only the superblock's free map entry for this block.
            FileSystemCheck.this.fs.superBlock.markBlockAsFree(this.number);
        }

        public final boolean repairable() {
            return true;
        }
    }

    /**
     * Error recorded when a block was found during the file system check but
     * is marked as free.
     */
    private final class BlockInUsageError extends Error {
        
        private final int number;
        
        public BlockInUsageError(int number) {
            super("*** ERR: block number " + number + " used but marked as free");
            this.number = number;
        }

        public void repair() throws IOException {
           FileSystemCheck.this.fs.superBlock.markBlockAsAllocated(this.number);
        }

        public final boolean repairable() {
            return true;
        }
        
    }

    /**
     * Error recorded when an inode is not valid.
     */
    private final class InvalidInodeError extends Error {

        public InvalidInodeError(int number) {
            super("*** ERR: inode number " + number + " invalid");
        }

        public void repair() throws IOException {
            // not repairable
        }

        public final boolean repairable() {
            return false;
        }
    }

    /**
     * Error recorded when the file system's reported size is wrong.
     */
    private final class FileSystemSizeWrongError extends Error {

        private long realSize;

        public FileSystemSizeWrongError(long realSize, long size) {
            // The message lists the reported size first and the computed size second.
            super("*** ERR: file system's actual size is " + size + " should be " + realSize);
            this.realSize = realSize;
        }

        public void repair() throws IOException {
            // Uses the size computed during the scan, not one recomputed at repair time.
            FileSystemCheck.this.fs.setSize(this.realSize);
        }

        public final boolean repairable() {
            return true;
        }
        
    }

    // --------------------------------------------------------< inner visitor >

    /**
     * <code>InodeVisitor</code> for collecting all blocks of a specific file
     */
    private final class FileBlockCollector implements InodeVisitor {

        /** the inode to collect the blocks for */
        private final Inode inode;

        /** <code>true</code> if <code>inode</code> is a directory inode */
        private final boolean directory;

        /** collected entries */
        private final Set entries;

        public FileBlockCollector(Inode inode) {
            // Each collector has its own entries set; blockMap, inodeMap and the counters are
            // shared with the outer check.
            this.entries = new HashSet(9973);
            this.inode = inode;
            this.directory = inode.isDirectory();
        }

        public final Set entries() {
            return this.entries;
        }

        /**
         * Marks block <code>number</code> as visited, recording an error if it
         * was visited before or does not exist.
         */
        private void visitDefault(int number) throws IOException {
            // The block is fetched only to test that it exists and is put back at once; nothing is
            // parsed from it.
            Integer key = new Integer(number);
            if (FileSystemCheck.this.blockMap.contains(key)) {
                // block is already used by another inode
                onBlockDoublyAllocated(number, this.inode.header);
                return;
            }
            Block block = FileSystemCheck.this.fs.getBlock(number);
            if (block == null) {
                onBlockNotFound(number, this.inode.header);
            } else {
                // mark as visited
                FileSystemCheck.this.blockMap.add(key);
                FileSystemCheck.this.blocks++;

                // put back
                FileSystemCheck.this.fs.putBlock(block);
            }
        }

        /**
         * {@inheritDoc}
         *
         * Visits <code>number</code> and, for directories, its entries.
         */
        public void visit(int number) throws IOException {
            // visitDefault has already put its copy back before this second fetch. Directory
            // contents are read whenever the block exists, whether or not visitDefault recorded an
            // error for it.
            visitDefault(number);
            // visit contents if a directory
            Block block = FileSystemCheck.this.fs.getBlock(number);
            if (block != null) {
                if (this.directory) {
                    visitDirectory(block);
                }
                FileSystemCheck.this.fs.putBlock(block);
            }
        }

        /**
         * Visits the contents of a directory block.
         *
         * @param block the block to process.
         */
        private void visitDirectory(Block block) throws IOException {
            // Every 4-byte int in the block heads a chain, and 0 marks an empty slot. Example: a
            // 512-byte block holds 128 slots at offsets 0, 4, ..., 508.
            for (int i = 0; i < FileSystemCheck.this.fs.blockSize(); i += 4) {
                int nextBlock = block.getInt(i);
                // follow the chain of entry blocks
                while (nextBlock != 0) {
                    Block entryBlock = FileSystemCheck.this.fs.getBlock(nextBlock);
                    boolean visited = FileSystemCheck.this.blockMap.contains(new Integer(nextBlock));
                    // Called before the null test so a missing entry block is recorded as not
                    // found; the chain then stops. Entry blocks link to the next entry through the
                    // int at offset 0.
                    visitDirectoryEntry(nextBlock, entryBlock);
                    if (entryBlock == null) {
                        break;
                    }
                    // The link is read before the block is put back. A block visited before, as
                    // in a chain damaged into a loop, ends the chain.
                    nextBlock = visited ? 0 : entryBlock.getInt(DirectoryEntry.OFS_NEXT);
                    FileSystemCheck.this.fs.putBlock(entryBlock);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void visitIndirect(int number) throws IOException {
            visitDefault(number);
        }

        /**
         * {@inheritDoc}
         */
        public void visitDoubleIndirect(int number) throws IOException {
            visitDefault(number);
        }

        /**
         * {@inheritDoc}
         */
        public void visitTripleIndirect(int number) throws IOException {
            visitDefault(number);
        }

        /**
         * Visits a directory entry block.
         *
         * @param number the block's number
         * @param block the directory entry block
         */
        private void visitDirectoryEntry(int number, Block block) throws IOException {
            Integer key = new Integer(number);
            if (FileSystemCheck.this.blockMap.contains(key)) {
                // dir entry block is already used by another inode
                onBlockDoublyAllocated(number, this.inode.header);
                return;
            }
            if (block == null) {
                onBlockNotFound(number, this.inode.header);
                return;
            }

            // mark as visited
            FileSystemCheck.this.blockMap.add(key);
            FileSystemCheck.this.blocks++;

            // read the directory entry
            DirectoryEntry de = new DirectoryEntry(FileSystemCheck.this.fs, number);
            // The inode number and name come from a DirectoryEntry read by block number, not from
            // the held block.
            Integer inodeNumber = new Integer(de.inode());

            FileSystemCheck.this.addLink(inodeNumber, de.name());

            // only collect inodes not visited yet
            if (!FileSystemCheck.this.inodeMap.contains(inodeNumber)) {
                // An inode is collected once across the whole check, so several names for it lead
                // to one processInode call. Marking inodeMap here keeps a later directory from
                // collecting it again.
                this.entries.add(inodeNumber);
                FileSystemCheck.this.inodeMap.add(inodeNumber);
            }

            // Extension blocks chain through the int at offset 4, the same offset that links an
            // entry block to its first extension.
            int nextBlock = block.getInt(DirectoryEntry.OFS_EXT);
            while (nextBlock != 0) {
                // get next extension block
                block = FileSystemCheck.this.fs.getBlock(nextBlock);
                boolean visited = FileSystemCheck.this.blockMap.contains(new Integer(nextBlock));
                // A missing extension block is recorded by visitExtensionBlock, and the chain
                // stops there, as it does at a block visited before.
                visitExtensionBlock(nextBlock, block);
                if (block == null) {
                    return;
                }
                nextBlock = visited ? 0 : block.getInt(DirectoryEntry.OFS_EXT);
                FileSystemCheck.this.fs.putBlock(block);
            }
        }

        /**
         * Visits a directory extension block.
         *
         * @param number the block's number
         * @param block the directory entry block
         */
        private void visitExtensionBlock(int number, Block block) {
            // Extension blocks are only marked and counted; their contents are not read.
            Integer key = new Integer(number);
            if (FileSystemCheck.this.blockMap.contains(key)) {
                // dir entry extension block is already used by another inode
                onBlockDoublyAllocated(number, this.inode.header);
                return;
            }
            if (block == null) {
                onBlockNotFound(number, this.inode.header);
                return;
            }
            // mark as visited
            FileSystemCheck.this.blockMap.add(key);
            FileSystemCheck.this.blocks++;
        }
    }
}
