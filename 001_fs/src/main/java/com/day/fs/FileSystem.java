package com.day.fs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>FileSystem</code> abstraction represents a file system. Similar to
 * a normal file system, <code>FileSystem</code> provides operations to create/
 * delete directories and open/delete files for reading and writing. The whole
 * file system, all entries, can be kept in a single file on the host file
 * system.
 */
public final class FileSystem {

    /**
     * Default logger.
     */
    private static final Log log = LogFactory.getLog(FileSystem.class);

    //---------------------------------------------------< internal settings >

    /**
     * Flag bit mask for logging system calls.
     */
    public static final int LOG_SYSCALLS = 1;

    /**
     * Flag bit mask for logging file I/O operations.
     */
    public static final int LOG_IOCALLS = 2;

    /**
     * Flag bit mask for logging cache activities.
     */
    public static final int LOG_BUFFERCACHE = 4;

    /**
     * the separator string for paths.
     */
    public static final String SEPARATOR = "/";

    /**
     * the separator char for paths.
     */
    public static final char SEPARATOR_CHAR = '/';

    /**
     * the smallest allowed block size.
     */
    public static final int MIN_BLOCKSIZE = 32;

    /**
     * The maximum supported block size: 32K.
     */
    public static final int MAX_BLOCKSIZE = 32768;

    /**
     * The logging flags.
     */
    private int logSettings;

    /**
     * The underlying device.
     */
    private final RandomAccess file;

    /**
     * The repository name.
     * For a file system read from a byte stream this is a '-'
     */
    private final String repositoryName;

    /**
     * The global block size.
     */
    private int blockSize;

    /**
     * The number of bits to shift block sizes into block numbers.
     */
    private int shift;

    /**
     * The number of bits to mask at block in order to get an offset.
     */
    private int mask;

    //---------------------------------------------------< internal objects >

    /**
     * The block factory is used to create all blocks of this file system. It
     * depends on the actual version of the file system.
     */
    private StructuredBlockFactory structuredBlockFactory;

    /**
     * The super block.
     */
    SuperBlock superBlock;

    /**
     * The root entry.
     */
    private Inode root;

    /**
     * the cache for inodes.
     */
    private final Map inodeCache = new HashMap(9973);

    /**
     * the cache for file system blocks.
     */
    private final BufferCache bufferCache = new BufferCache(this);

    /**
     * The  number of reads
     */
    private int reads;

    /**
     * The number of writes
     */
    private int writes;

    //------------------------------------< public initialization methods >---

    /**
     * Same as calling <code>open(repositoryName, true)</code>.
     * @see FileSystem#open(String, boolean)
     * @see #open(String, boolean, int, int)
     */
    public static FileSystem open(String repositoryName)
            throws IOException {
        return open(repositoryName, true);
    }

    /**
     * Same as calling <code>open(repositoryName, autoRepair, 0, 0)</code>.
     * @see FileSystem#open(String, boolean, int, int)
     */
    public static FileSystem open(String repositoryName, boolean autoRepair)
            throws IOException, IllegalArgumentException {
        return open(repositoryName, autoRepair, 0, 0);
    }

    /**
     * Opens a <code>FileSystem</code> for reading and writing.
     *
     * <p>
     * Fixing a broken file system is a two step process. First, the problems
     * need to be analyzed using a <code>FileSystemCheck</code>. If there are
     * any, they are then repaired.
     *
     * @param repositoryName the name of the repository. This is interpreted as
     * the filesystem name.
     * @param anAutoRepair flag indicating if an attempt to repair a damaged
     * filesystem should be done.
     * @param initialCacheCapacity the inital capacity of the buffer cache.
     * @param maximumCacheCapacity the maximum capacity of the buffer cache.
     *
     * @exception IOException if an error occurres accessing the
     *              underlying filesystem, if the file system which is
     *              to be loaded is no valid filesystem or cannot be repaired.
     */
    public static FileSystem open(String repositoryName, boolean anAutoRepair,
            int initialCacheCapacity, int maximumCacheCapacity)
            throws IOException, IllegalArgumentException {
        FileSystem fs = new FileSystem(repositoryName, initialCacheCapacity, maximumCacheCapacity);
        try {

            // see if we have a valid file system
            fs.load();

            // check for errors
            if (anAutoRepair) {
                // Repair is only attempted when the scan reports errors, and only if they are
                // repairable. Otherwise opening fails.
                FileSystemCheck check = FileSystemCheck.scan(fs);
                if (check.hasErrors()) {
                    if (check.repairable()) {
                        check.repair();
                    } else {
                        throw new IOException("too badly damaged");
                    }
                }
            }
            return fs;
        } catch (EOFException e) {
            // A file too short to hold the header is reported as an invalid file system. The
            // device is closed before the error is thrown.
            fs.file.close();
            throw new IOException("not a valid file system");
        } catch (IOException | RuntimeException e) {
            // Any other failure to open closes the device as well.
            fs.file.close();
            throw e;
        }
    }

    /**
     * Opens a <code>FileSystem</code> based on a byte stream.
     *
     * @param in The input stream with the byte code of the file system.
     *
     * @exception IOException if an error occurres reading the stream or
     *              if the data is no valid filesystem.
     */
    public static FileSystem open(InputStream in) throws IOException {

        // read the data from the input stream
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());
        byte[] buffer = new byte[8192];
        int read;
        // Stops on -1 (end of stream) and also on a read of 0. The available() value is only a
        // size hint for the buffer.
        while ((read = in.read(buffer)) > 0) {
        	out.write(buffer, 0, read);
        }
        in.close();
        
        FileSystem fs = new FileSystem(out.toByteArray(), 0, 0);
        try {
        	         
            // load the filesystem
            fs.load();
            return fs;
            
        } catch (EOFException e) {
            fs.file.close();
            throw new IOException("not a valid file system");
            
        } catch (IllegalArgumentException e) {
            fs.file.close();
            throw new IOException("not a valid file system");
        }
    }

    /**
     * Formats a Repository so that it can be used as a file system.
     * Caution: This really destroys all data that is on the repository before!
     *
     * @param repositoryName the repository to format
     * @param blockSize the block size of the file system
     * @param initialCacheCapacity the inital capacity of the buffer cache.
     * @param maximumCacheCapacity the maximum capacity of the buffer cache.
     * @return the fresh formatted file system
     */
    public static FileSystem format(String repositoryName, int blockSize,
            int initialCacheCapacity, int maximumCacheCapacity)
            throws IOException {

        // check parameters
        if (blockSize < MIN_BLOCKSIZE || blockSize > MAX_BLOCKSIZE) {
            throw new IllegalArgumentException();
        }

        FileSystem fs = new FileSystem(repositoryName, initialCacheCapacity, maximumCacheCapacity);
        fs.init(blockSize);
        // Writes the new super block and root so the file is a loadable file system on return.
        fs.sync();
        return fs;
    }

    /**
     * Determines wether the named file is a <code>FileSystem</code>
     *
     * @param name the filename
     * @return <code>true</code> if the given file is a file system;
     *          <code>false</code> if the file does not exist,
     *          is not a file or cannot be read or written.
     */
    public static final boolean isFileSystem(String name)
            throws IOException {
        File file = new File(name);
        // Write access is required as well, because open always uses "rw".
        if (!file.exists() || !file.isFile() || !file.canWrite() || !file.canRead()) {
            return false;
        }

        // open the file read only
        java.io.RandomAccessFile fs = null;
        try {
            fs = new java.io.RandomAccessFile(file, "r");
            // check length
            if (fs.length() < 4) {
                return false;
            }

            // check the magic key
            int magic = fs.readInt();
            int blockSize;
            if ((magic & SuperBlock.MAGIC_INT) == SuperBlock.MAGIC_INT) {
                // a versioned magic key
                blockSize = fs.readInt();
            } else {
                // no versioned
                blockSize = magic;
            }

            // check block size
            if ((blockSize < MIN_BLOCKSIZE)
                    || (blockSize > MAX_BLOCKSIZE)
                    || !isPowerOf2(blockSize)) {
                return false;
            }

            // check file length
            if (fs.length() < (blockSize * 2)) {
                // anyway, we need the superblock as well as the root block.
                return false;
            }

            // ok, everything looks good. we may have a valid file system.
            return true;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Constructor.
     *
     * @param repositoryName the repository name
     */
    private FileSystem(String repositoryName,
            int initialCacheCapacity, int maximumCacheCapacity) throws IOException {
        this.file = new RandomAccessFile(repositoryName, "rw");
        this.repositoryName = repositoryName;
        // Zero or negative capacities leave the buffer cache defaults in place.
        if (initialCacheCapacity > 0) {
            bufferCache.setInitialCapacity(initialCacheCapacity);
        }
        if (maximumCacheCapacity > 0) {
            bufferCache.setMaximumCapacity(maximumCacheCapacity);
        }
    }

    /**
     * Constructor.
     * Creates a FileSystem off a byte array.
     *
     * @param data the bytes for this file system
     */
    private FileSystem(byte[] data, 
    		int initialCacheCapacity, int maximumCacheCapacity) {
        this.file = new RandomAccessMemory(data);
        repositoryName = "-";
        if (initialCacheCapacity > 0) {
            bufferCache.setInitialCapacity(initialCacheCapacity);
        }
        if (maximumCacheCapacity > 0) {
            bufferCache.setMaximumCapacity(maximumCacheCapacity);
        }
    }


    //---------------------------------------------------< public methods >---

    public void enableLog(int flags) {
        // Flags are OR-ed together. For example, enableLog(LOG_SYSCALLS | LOG_IOCALLS) enables
        // both, giving 3.
        this.logSettings |= flags;
    }

    public void disableLog(int flags) {
        // Only the given bits are cleared; other flags keep their state.
        this.logSettings &= ~flags;
    }

    /**
     * Initializes a previously created FileSystem.
     *
     * @param reqBlockSize the requested block size
     * @exception IOException if the format operation fails.
     * @exception IOException if the file cannot be accessed for writing.
     */
    final void init(int reqBlockSize)
            throws IOException {
        if (reqBlockSize > 512) {
            log.warn("format: Due to design limitations, FileSystems with "
                    + "block sizes larger than or equal to 1024 cannot be "
                    + "fully exploitet.");
        }

        // let the global block size known, so other parts can access it
        this.blockSize = normalize(reqBlockSize);
        this.shift = shiftFromSize(blockSize);
        this.mask = maskFromShift(shift);

        // allocate two blocks
        file.setLength(2 * blockSize);

        // initialize the buffer cache
        bufferCache.init();

        // initialize the structured block factory
        structuredBlockFactory = StructuredBlockFactory.createLatestVersionFactory();

        // ok, init the super block
        superBlock = structuredBlockFactory.createSuperBlock(this);
        superBlock.init();

        // init the root inode
        root = createInode(Stat.DIRECTORY);

        // create '.'
        root.link(".", root);

        // create '..'
        root.link("..", root);
    }

    /**
     * Loads an already initialized FileSystem.
     *
     * @exception EOFException if the file cannot be accessed for reading.
     * @exception IOException if the file cannot be accessed for reading.
     * @exception IOException if the file system is corrupted.
     * @exception IllegalArgumentException if unformatted device is accessed.
     */
    final void load() throws IOException {

        // check whether the file system is versioned
        int magic = file.readInt();
        int version, blockSize;
        // An all-ones high byte marks a versioned header: the version is in the low 24 bits and
        // the block size is in the next int. For example, a first int of 0xFF000002 means version
        // 2. Any other first int is the block size itself, and the version is 0.
        if ((magic & SuperBlock.MAGIC_INT) == SuperBlock.MAGIC_INT) {
            // a versioned magic key
            version = magic & SuperBlock.MAGIC_INT_MASK;
            blockSize = file.readInt();
        } else {
            // no versioned
            version = 0;
            blockSize = magic;
        }

        structuredBlockFactory = StructuredBlockFactory.createFactory(version);

        if ((blockSize < MIN_BLOCKSIZE)
                || (blockSize > MAX_BLOCKSIZE)) {
            throw new IOException("not a valid file system: "
                    + "bad block size " + blockSize);
        }

        // Block sizes are at most 32768, so this product cannot overflow. A 512-byte file system
        // needs at least 1024 bytes: the super block plus the root block.
        if (file.length() < (blockSize * 2)) {
            // anyway, we need the superblock as well as the root block.
            throw new IOException("not a valid file system: "
                    + "raw file length should be at least "
                    + (blockSize * 2));
        }

        if (blockSize > 512) {
            log.warn("format: Due to design limitations, FileSystems with "
                    + "block sizes larger than or equal to 1024 cannot be "
                    + "fully exploitet.");
        }

        // let the global block size known, so other parts can access it
        this.blockSize = normalize(blockSize);
        // This uses the raw size, yet it gives the same result as the normalized one, because
        // shiftFromSize rounds down. For example, 1000 gives shift 9, the same as 512.
        this.shift = shiftFromSize(blockSize);
        this.mask = maskFromShift(shift);

        // initialize the buffer cache
        bufferCache.init();

        // read and validate the super block
        superBlock = structuredBlockFactory.createSuperBlock(this);
        superBlock.load();

        // load the root inode
        root = getInode(1);
    }
    
    /**
     * Closes this <code>FileSystem.</code>
     *
     * @exception IOException if an error occurs while unloading the file system.
     */
    public final void close() throws IOException {
        // The order matters here. First the root reference taken in load or init is released. Then
        // cached blocks are written, and the super block is written last, before the file is
        // closed.
        putInode(root);
        bufferCache.close();
        superBlock.sync();
        file.close();
        inodeCache.clear();
    }

    /**
     * Sync all outstanding operations.
     */
    public final void sync() throws IOException {
        // Data blocks are flushed before the super block, which records the allocation state.
        bufferCache.flush();
        superBlock.sync();
    }

    /**
     * @return the size of the underlying file.
     * @throws IOException if an error occurs.
     */
    public final long size() throws IOException {
        return file.length();
    }

    /**
     * @param size the new size of the underlying file.
     * @throws IOException if an error occurs.
     */
    final void setSize(long size) throws IOException {
        file.setLength(size);
    }

    /**
     * Sets the lock handler a lock request is delegated to when involving
     * file writes.
     *
     * @param lockHandler the <code>LockHandler</code> to delegate the lock/unlock
     * events to.
     */
    public final void setLockHandler(LockHandler lockHandler) {
        bufferCache.setLockHandler(lockHandler);
    }

    /**
     * Creates a directory (and parents if necessary).
     * If the parent path does not exist it is created as well.
     *
     * @param name the name of the directory.
     * @return <code>true</code> if the directory could be created.
     * @exception IOException if an I/O error occurres.
     */
    public final boolean mkdir(String name)
            throws IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.mkdir(" + name + ")");
        }

        // start at root directory?
        boolean absolute = name.startsWith(SEPARATOR);

        // get the root node
        Inode last = root;
        getInode(last);

        int last_sep = absolute ? 1 : 0;
        for (;;) {
            int next_sep = name.indexOf(SEPARATOR_CHAR, last_sep);
            if (next_sep == -1) {
                // Equal means the name ended with a separator, or was just "/". In that case
                // nothing more is created.
                if (last_sep != name.length()) {
                    // reached final name element; we should keep this reference
                    Inode dente;
                    try {
                        dente = last.mkdir(name.substring(last_sep));
                    } finally {
                        // Each level's reference is released once its child has been created or
                        // found. The child's reference carries the walk on.
                        putInode(last);
                    }
                    // null means a level could not be created. The walk stops, and the reference
                    // taken on the previous level has already been released.
                    if (dente == null) {
                        return false;
                    }
                    last = dente;
                }
                break;
            } else if (next_sep == last_sep) {
                // An empty segment, as in "a//b", is skipped as getInode does.
                last_sep++;
            } else {
                // descent
                Inode dente;
                try {
                    dente = last.mkdir(name.substring(last_sep, next_sep));
                } finally {
                    putInode(last);
                }
                if (dente == null) {
                    return false;
                }
                last = dente;
                last_sep = next_sep + 1;
            }
        }
        putInode(last);
        return true;
    }

    /**
     * Returns an array of <code>DirEnt</code> elements for the given directory.
     *
     * @param directory the directory to open.
     * @return an array of <code>DirEnt</code> elements.
     * @exception IOException if an error occurres.
     */
    public final DirEnt[] getdents(String directory) throws IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.getdents(" + directory + ")");
        }

        // A missing directory yields an empty array rather than an exception.
        Inode dir = getInode(directory, true);
        if (dir != null) {
            try {
                return dir.listNames();
            } finally {
                putInode(dir);
            }
        }
        return new DirEnt[0];
    }

    /**
     * Removes a directory. A directory is only removed if it's
     * empty.
     *
     * @param dirname the path of the directory to be removed.
     * @return <code>true</code> if the directory was removed;
     *          <code>false</code> if it is not empty.
     * @exception FileNotFoundException if the path is not found
     * @exception IOException if the path is not a directory, or any other I/O
     *              error occurres.
     */
    public final boolean rmdir(String dirname)
            throws FileNotFoundException, IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.rmdir(" + dirname + ")");
        }

        Inode parent = null;
        Inode dir = null;
        try {
            String name = getParentDir(dirname);
            parent = getInode(name, true);
            if (parent == null) {
                throw new FileNotFoundException(name);
            }

            name = getName(dirname);
            dir = parent.getDirectoryEntry(name);

            if (dir == null) {
                throw new FileNotFoundException(dirname);
            }

            if (!dir.isDirectory()) {
                throw new IOException("not a directory: " + dirname);
            }

            // only remove empty directories
            if (dir.size == 2) {
                // unlink the two entries
                dir.unlink(".");
                dir.unlink("..");
                // unlink this node
                parent.unlink(name);
                return true;
            }

            return false;
        } finally {
            if (dir != null) {
                putInode(dir);
            }
            if (parent != null) {
                putInode(parent);
            }
        }
    }

    /**
     * Returns the <code>Stat</code> object for the given entry.
     * Symbolic links are followed.
     * 
     * @see FileSystem#lstat(String)
     *
     * @param name the filename
     * @return the <code>Stat</code> object or <code>null</code> if the given
     * name could not be found.
     */
    public final Stat stat(String name) {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.stat(" + name + ")");
        }
        try {
            Inode inode = getInode(name, true);
            if (inode == null) {
                return null;
            }
            // The Stat is built before the reference is released. I/O errors are logged and
            // reported as null, the same as a missing entry.
            Stat stat = new Stat(inode);
            putInode(inode);
            return stat;
        } catch (IOException ioe) {
            log.debug("stat: Problem getting the inode for " + name
                    + ": " + ioe.toString());
            return null;
        }
    }

    /**
     * Returns the <code>Stat</code> object for the given entry.
     * Symbolic links are not followed.
     * 
     * @see FileSystem#stat(String)
     *
     * @param name the filename
     * @return the <code>Stat</code> object or <code>null</code> if the given
     * name could not be found.
     */
    public final Stat lstat(String name) {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.lstat(" + name + ")");
        }
        try {
            Inode inode = getInode(name, false);
            if (inode == null) {
                return null;
            }
            Stat stat = new Stat(inode);
            putInode(inode);
            return stat;
        } catch (IOException ioe) {
            log.debug("lstat: Problem getting the inode for " + name
                    + ": " + ioe.toString());
            return null;
        }
    }

    /**
     * Opens a <code>UserFile</code> for reading and/or writing.
     *
     * @param name the name of the file to open.
     * @param mode the access mode.
     * @return an open <code>UserFile</code>.
     * @exception FileNotFoundException if the file is not found.
     * @exception IOException if an error occurres.
     */
    public final UserFile open(String name, String mode)
            throws FileNotFoundException, IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.open(" + name + ", " + mode + ")");
        }
        Inode file = getInode(name, true);
        if (file != null) {
            if (file.type == Stat.FILE) {
                // On success the reference passes to the UserFile. In every other case it is
                // released here.
                return new UserFile(this, file, name, mode);
            } else {
                putInode(file);
            }
        }
        throw new FileNotFoundException(name);
    }

    /**
     * Opens a <code>UserFile</code> for reading and/or writing.
     *
     * @param ref the FileRef to open.
     * @param mode the access mode.
     * @return an open <code>UserFile</code>.
     * @exception FileNotFoundException if the file is not found.
     * @exception IOException if an error occurres.
     */
    public final UserFile open(FileRef ref, String mode)
            throws FileNotFoundException, IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.open(" + ref + ", " + mode + ")");
        }
        Inode file = getInode(ref.inode);
        if (file != null) {
            if (file.type == Stat.FILE) {
                // An open by reference has no path, so the inode header is used as its name. The
                // file is positioned at the stored offset.
                UserFile userFile = new UserFile(this, file, "inode:" + file.header, mode);
                userFile.seek(ref.position);
                return userFile;
            } else {
                putInode(file);
            }
        }
        throw new FileNotFoundException(ref.toString());
    }

    /**
     * Creates a <code>UserFile</code>.
     *
     * @param path the path of the file to create.
     * @return an open <code>UserFile</code>.
     * @exception IOException if an error occurres.
     */
    public final UserFile creat(String path) throws IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.creat(" + path + ")");
        }

        Inode file = getOrCreateInode(path, Stat.FILE);
        // Truncates an existing regular file. The reference passes to the returned UserFile.
        file.setSize(0);
        return new UserFile(this, file, path, "w");
    }

    /**
     * @return an <code>InputStream</code> for the specified file.
     * @param name the file name.
     * @throws FileNotFoundException if an error occurs.
     * @throws IOException if an error occurs.
     */
    public final InputStream getInputStream(String name)
            throws FileNotFoundException, IOException {
        return new FileSystemInputStream(this, name);
    }

    /**
     * @return an <code>OutputStream</code> for the specified file.
     * @param name the file name.
     * @throws IOException if an error occurs.
     */
    public final OutputStream getOutputStream(String name)
            throws IOException {
        return new FileSystemOutputStream(this, name);
    }

    /**
     * @return an <code>OutputStream</code> for the specified file.
     * @param name the file name.
     * @param append tells if the file should be appended, or truncated and
     * rewritten if the file exists.
     * @throws IOException if an error occurs.
     */
    public final OutputStream getOutputStream(String name, boolean append)
            throws IOException {
        return new FileSystemOutputStream(this, name, append);
    }

    /**
     * Links an existing file or directory to another name.
     *
     * @param source the source file or directory.
     * @param link the name of the hard link.
     * @exception FileNotFoundException if the source file or the
     *              destination directory does not exist.
     * @exception IOException if an error occurres.
     */
    public final void link(String source, String link)
            throws FileNotFoundException, IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.link(" + source + ", " + link + ")");
        }

        Inode file = null;
        Inode parent = null;
        try {
            // open the source file.
            file = getInode(source, true);
            if (file == null) {
                throw new FileNotFoundException(source);
            }

            // get the parent for the hard link
            parent = getInode(getParentDir(link), true);
            if (parent == null) {
                throw new FileNotFoundException(getParentDir(link));
            }
            // try to link into the new parent
            try {
                parent.link(getName(link), file);
            } catch (IOException ioe) {
                throw new IOException("Link into " + getParentDir(link)
                        + " failed: " + ioe.getMessage());
            }
        } finally {
            if (file != null) {
                putInode(file);
            }
            if (parent != null) {
                putInode(parent);
            }
        }
    }

    /**
     * Creates a symbolic link.
     * 
     * @param source the source path.
     * @param link the symbolic link to create.
     * @throws IOException if an error occurs or the link already exists.
     * @throws FileNotFoundException if the source does not exist.
     */
    public final void symlink(String source, String link)
            throws IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.symlink(" + source + ", " + link + ")");
        }

        Inode file;
        if ((file = getInode(source, false)) == null) {
            throw new FileNotFoundException(source);
        }

        // release the source reference again
        putInode(file);

        // check whether the symlink already exists
        if ((file = getInode(link, false)) != null) {
            putInode(file);
            throw new IOException("entry already exists: " + link);
        }

        DataOutputStream dos = null;
        file = null;
        try {
            // create the link file and write the name
            file = getOrCreateInode(link, Stat.SYMLINK);
            dos = new DataOutputStream(new FileSystemOutputStream(this, file));
            // writeUTF stores a length prefix followed by modified UTF-8, and it throws
            // UTFDataFormatException if the encoded target exceeds 65535 bytes. readlink reads the
            // target back with readUTF.
            dos.writeUTF(source);
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ignore) {
                }
            }
            if (file != null) {
                putInode(file);
            }
        }
    }

    /**
     * Returns the name of the linked entry.
     * 
     * @param link the symbolic link entry.
     * @return the name of the linked entry or <code>null</code> if the
     * given link could not be found or is no symbolic link.
     * @throws IOException if an error occurs.
     */
    public final String readlink(String link)
            throws IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.readlink(" + link + ")");
        }

        Inode linkInode = getInode(link, false);
        if (linkInode == null) {
            return null;
        }
        try {
            // Entries that exist but are not links give null. The reference is released either
            // way.
            if (linkInode.type != Stat.SYMLINK) {
                return null;
            } else {
                return readlink(linkInode);
            }
        } finally {
            putInode(linkInode);
        }
    }

    /**
     * Reads the name of the linked entry.
     *
     * @param file the <code>Inode</code> representing the link
     * @return the name of the linked entry
     * @throws IOException if an error occurs.
     */
    final String readlink(Inode file) throws IOException {
        DataInputStream dis = null;
        String source;
        try {
            dis = new DataInputStream(new FileSystemInputStream(this, file));
            source = dis.readUTF();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignore) {
                    log.error("readlink: Unexpected Exception closing the inode "
                            + file.header + ": " + ignore.toString());
                }
            }
        }
        return source;
    }

    /**
     * Follow a symbolic link to the real file.
     *
     * @param file the symbolic link
     * @return the actual read <code>Inode</code>
     * @throws IOException if an error occurs trying to read the name of the
     * target or cannot be found.
     */
    final Inode followSymLink(Inode file) throws IOException {
        try {
            String source = readlink(file);
            // Resolves the stored target with links followed, so a chain of links is walked to its
            // end. The link inode's own reference is always released, and the target comes back
            // with a fresh reference or as null.
            return getInode(source, true);
        } finally {
            putInode(file);
        }
    }

    /**
     * Removes the given entry.
     *
     * @param name the entry to remove.
     * @exception IOException if an error occurs.
     */
    public final void unlink(String name) throws IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.unlink(" + name + ")");
        }

        // get the parent directory of the entry
        String pathName = getParentDir(name);
        Inode parent = getInode(pathName, true);

        if (parent == null) {
            throw new FileNotFoundException(pathName);
        }

        // try to unlink from the parent
        try {
            parent.unlink(getName(name));
        } finally {
            putInode(parent);
        }
    }

    /**
     * Renames a file.
     *
     * @param oldpath from-path.
     * @param newpath to-path.
     * @exception FileNotFoundException if the <code>oldpath</code> could not
     *              be found.
     * @exception IOException if the <code>newpath</code> already exists or
     *              any other I/O error occurres.
     */
    public final void rename(String oldpath, String newpath)
            throws FileNotFoundException, IOException {
        if ((logSettings & LOG_SYSCALLS) != 0) {
            log.info("FileSystem.rename(" + oldpath + ", " + newpath + ")");
        }

        // open the old file
        Inode oldfile = null;
        Inode newfile = null;
        try {
            // Looked up without following links, so a symbolic link is moved itself rather than
            // its target.
            oldfile = getInode(oldpath, false);
            if (oldfile == null) {
                throw new FileNotFoundException(oldpath);
            }

            // make sure the new destination does not exist yet
            Inode dir = getInode(newpath, false);
            // Also looked up without following links, so a dangling link at newpath counts as
            // existing.
            if (dir != null) {
                putInode(dir);
                throw new IOException("file already exists: " + newpath);
            }
            String name = getParentDir(newpath);
            // Creates the destination's parent directories first. The result is not checked here;
            // the lookup that follows decides.
            mkdir(name);
            newfile = getInode(name, true);
            if (newfile == null) {
                throw new IOException("Cannot get parent directory of " + newpath);
            }

            // try to link into the new parent
            newfile.link(getName(newpath), oldfile);
            // if we come here, the link was working, unlink old entry
            unlink(oldpath);
            // A moved directory's ".." names its new parent.
            if (oldfile.isDirectory()) {
                oldfile.unlink("..");
                oldfile.link("..", newfile);
            }
        } finally {
            if (newfile != null) {
                putInode(newfile);
            }
            if (oldfile != null) {
                putInode(oldfile);
            }
        }
    }

    /**
     * Sets the modification date for the given entry to the current time.
     * If the named entry does not exist, the entry will be created.
     * 
     * @param name the name of the entry to touch.
     * @throws FileNotFoundException if the entry could not be created or
     * found.
     * @throws IOException if an error occurs.
     */
    public final void touch(String name) throws FileNotFoundException, IOException {
        touch(name, -1, true);
    }

    /**
     * Sets the modification date for the given entry.
     * If the named entry does not exist, the entry will be created
     * if <code>createIfNotExists</code> is set. An IOException is thrown
     * if the entry cannot be found or created.
     * 
     * @param name the name of the entry to touch.
     * @param time the modification time which should be used, or -1
     * if the current system time should be taken.
     * @param createIfNotExists if <code>true</code> and the entry does not
     * exist, the entry is created. In case <code>false</code> is given and
     * the entry cannot be found, an exception is thrown.
     * @throws FileNotFoundException if the entry could not be created or
     * found.
     * @throws IOException if an error occurs.
     */
    public final void touch(String name, long time, boolean createIfNotExists)
    		throws FileNotFoundException, IOException {
    	Inode file = getInode(name, true);
    	if (file == null) {
    		if (createIfNotExists) {
    			// When missing, the entry is created as a regular file. A symbolic link is
    			// followed to its target.
    			file = getOrCreateInode(name, Stat.FILE);	
    		} else {
    		    throw new FileNotFoundException(name);
    		}
    	}
        try {
        	// Any negative time stands for the current time, not only -1.
        	if (time < 0) {
        		time = System.currentTimeMillis();
        	}
        	file.setLastModificationTime(time);
        } finally {
        	putInode(file);
        }
    }
    
    /**
     * @return a string representation of this file system.
     */
    public final String toString() {
        return "FileSystem("
                + "name=" + getRepositoryName()
                + ", blockSize=" + blockSize()
                + ", totalBlocks=" + blocks()
                + ", blocksUsed=" + blocksUsed()
                + ")";
    }

    //----------------------------------------< internal private methods >---

    final int shift() {
        return shift;
    }

    final int mask() {
        return mask;
    }

    public final int blockSize() {
        return blockSize;
    }

    public final int blocks() {
        // Returns -1 before load or init has set up the super block.
        return (superBlock == null) ? -1 : superBlock.blocks();
    }

    public final int blocksUsed() {
        return (superBlock == null) ? -1 : superBlock.blocksUsed();
    }

    StructuredBlockFactory getStructuredBlockFactory() {
        return structuredBlockFactory;
    }

    /**
     * Allocates a new block.
     *
     * @return the allocated block.
     * @exception IOException if an error occurres while accessing the
     *              underlying storage.
     * @exception IOException if any other error occurres.
     */
    final Block allocBlock() throws IOException {
        int number = superBlock.allocBlock();
        if ((logSettings & LOG_BUFFERCACHE) != 0) {
            log.info("allocBlock() --> " + number);
        }
        // A freshly allocated block is requested with false, while getBlock, which reads from
        // disk, passes true.
        return bufferCache.getBlock(number, false);
    }

    /**
     * Frees the given block.
     *
     * @param block the block to free.
     */
    final void freeBlock(Block block) {
        // A null block is ignored, so callers may pass a block they never allocated.
        if (block == null) {
            return;
        }
        if ((logSettings & LOG_BUFFERCACHE) != 0) {
            log.info("freeBlock(" + block.number() + ")");
        }
        // The block is marked free in the super block first, then detached and returned to the
        // cache.
        superBlock.freeBlock(block.number());
        block.detach();
        putBlock(block);
    }

    /**
     * Reads the given block from the disk.
     *
     * @param number the number of the block to get.
     * @return the filled block from disk.
     * @exception IOException if an error occures while reading from disk.
     */
    final Block getBlock(int number) throws IOException {
        // Block 0 is the super block and never goes through the cache. Numbers at or beyond
        // blocks() fall outside the allocatable area, so both get null.
        if (number <= 0 || number >= superBlock.blocks()) {
            // block zero (superblock) is not handled by the cache
            // neither blocks outside the allocateable area.
            return null;
        }
        if ((logSettings & LOG_BUFFERCACHE) != 0) {
            log.info("getBlock(" + number + ")");
        }
        return bufferCache.getBlock(number, true);
    }

    /**
     * Puts a block into the cache.
     *
     * @param block the block
     */
    final void putBlock(Block block) {
        if ((logSettings & LOG_BUFFERCACHE) != 0) {
            log.info("putBlock(" + block.number() + ")");
        }
        bufferCache.putBlock(block);
    }

    /**
     * Creates a new inode.
     * 
     * @param path the absolute path of the entry to create.
     * @param mode the mode of the entry.
     * @return the new <code>Inode</code>.
     * @exception IOException if an I/O error occurred.
     * @exception FileNotFoundException if the dir could not be created or
     *              some element in a directory does not exist.
     */
    final Inode getOrCreateInode(String path, int mode)
            throws FileNotFoundException, IOException {
        // resolve path (if necessary)
        Inode file = getInode(path, false);

        // resolve symlinks
        while (file != null && file.type == Stat.SYMLINK) {
            try {
                path = readlink(file);
            } finally {
                putInode(file);
            }
            file = getInode(path, false);
        }

        if (file == null) {
            // get the parent for the new file
            String parentPath = getParentDir(path);
            Inode parent = getInode(parentPath, true);

            if (parent == null) {
                throw new FileNotFoundException(parentPath);
            }

            try {
                // create the file and link into parent
                file = createInode(mode);
                parent.link(getName(path), file);
            } catch (IOException ioe) {
                // If the inode was created but could not be linked, its reference is released
                // before the error is rethrown.
                if (file != null) {
                    putInode(file);
                    throw new IOException("Link into " + parentPath
                            + " failed: " + ioe.getMessage());
                } else {
                    throw ioe;
                }
            } finally {
                putInode(parent);
            }
        } else if (file.type != mode) {
            // right type?
            putInode(file);
            // An existing entry of another type is refused rather than reused. For example, creat
            // on a directory fails here.
            throw new FileNotFoundException(path + " already exists");
        }
        return file;
    }

    /**
     * Returns the inode of a file/folder.
     * The path can be relative or absolute.
     *
     * @param path the path of the file.
     * @param followLinks flag indicating if a symbolic link as the last path
     * element should be followed.
     * @return the inode, which has been linked into the given name.
     * @exception IOException if an I/O error occurres.
     * @exception FileNotFoundException if some element in the path does not
     *              exist.
     */
    final Inode getInode(String path, boolean followLinks)
            throws IOException {
        // start at root directory?
        boolean absolute = path.startsWith(SEPARATOR);

        // get the root node
        Inode last = root;
        // Takes an extra reference on the root, because the walk below releases each directory it
        // leaves, starting with the root. The inode returned holds one reference, which the caller
        // must give back through putInode.
        getInode(last);

        int last_sep = absolute ? 1 : 0;
        for (;;) {
            int next_sep = path.indexOf(SEPARATOR_CHAR, last_sep);
            if (next_sep == -1) {
                // If the path ends here ("" or "/"), the root is returned with the reference taken
                // above.
                if (last_sep != path.length()) {
                    // reached final name element; we should keep this reference
                    Inode dente;
                    try {
                        dente = last.getDirectoryEntry(path.substring(last_sep));
                    } finally {
                        // The parent's reference is released once the lookup is done, whether or
                        // not the lookup threw.
                        putInode(last);
                    }
                    if (dente == null) {
                        return null;
                    } else if (dente.type == Stat.SYMLINK && followLinks) {
                        dente = followSymLink(dente);
                    }
                    last = dente;
                }
                break;
            } else {
                // An empty segment, as in "a//b" or a trailing separator, is skipped rather than
                // looked up. Relative and absolute paths both start at the root; the only
                // difference is that an absolute path skips its leading separator.
                if (next_sep > last_sep) {
                    // descent
                    Inode dente;
                    try {
                        dente = last.getDirectoryEntry(path.substring(last_sep, next_sep));
                    } finally {
                        putInode(last);
                    }
                    if (dente == null) {
                        return null;
                    } else if (dente.type == Stat.SYMLINK) {
                        // A symbolic link in the middle of a path is always followed. Only the
                        // last element honours followLinks.
                        dente = followSymLink(dente);
                        if (dente == null) {
                            return null;
                        }
                    }
                    last = dente;
                }
                last_sep = next_sep + 1;
            }
        }
        return last;
    }

    /**
     * Creates a new inode.
     * 
     * @param type the type of the inode
     * @return the new inode.
     * @exception IOException if an error occurres.
     */
    final Inode createInode(int type) throws IOException {
        Block iblock = allocBlock();
        synchronized (inodeCache) {
            try {
                Inode inode = structuredBlockFactory.createInode(this, iblock, type);
                // The caller receives the inode holding one reference and must release it with
                // putInode. The block itself goes back to the buffer cache right away.
                inode.addReference();
                inodeCache.put(new Integer(iblock.number()), inode);
                return inode;
            } finally {
                putBlock(iblock);
            }
        }
    }

    /**
     * Get an inode by number.
     *
     * @param number the inode's number.
     * @exception IOException if an error occurres while reading from disk.
     */
    final Inode getInode(int number)
            throws IOException {
        Inode inode;
        // Lookup, creation and addReference stay under one lock. Otherwise a concurrent putInode
        // could remove the instance between the lookup and the increment, and two Inode objects
        // would exist for one number.
        synchronized (inodeCache) {
            inode = (Inode) inodeCache.get(new Integer(number));
            if (inode == null) {
                inode = structuredBlockFactory.createInode(this, number);
                inodeCache.put(new Integer(number), inode);
            }
            inode.addReference();
        }
        return inode;
    }

    /**
     * Adds a reference to an inode which was previously obtained using
     * <code>getInode()</code> or <code>createInode()</code>.
     *
     * @param inode the inode
     */
    final void getInode(Inode inode) {
        inode.addReference();
    }

    /**
     * Releases a reference to an inode and removes it from the cache when
     * no longer referenced.
     * It was previously obtained using <code>getInode()</code> or
     * <code>createInode()</code>. It must be instanciated through such.
     *
     * @param inode the inode
     * @exception IOException if an error occurs.
     */
    final void putInode(Inode inode)
            throws IOException {
        synchronized (inodeCache) {
            if (inode.releaseReference()) {
                // The cache is keyed by the block number in createInode and getInode(int).
                // Removing by header therefore only works while header equals that number.
                inodeCache.remove(new Integer(inode.header));
            }
        }
    }

    /**
     * Reads the contents of the disk at the given position into the
     * specified byte array.
     *
     * @param pos position to read from.
     * @param buf byte array to receive the data.
     * @param buf_pos offset in buffer.
     * @param buf_len length in buffer.
     */
    final synchronized int read(long pos, byte[] buf, int buf_pos, int buf_len)
            throws IOException {
        ++reads;
        if ((logSettings & LOG_IOCALLS) != 0) {
            log.info("FileSystem.read(" + pos + ", [..], " + buf_pos + ", "
                    + buf_len + ")");
        }
        // Seek and transfer share one file position. The method is synchronized so that another
        // thread cannot move the position in between.
        file.seek(pos);
        return file.read(buf, buf_pos, buf_len);
    }

    /**
     * Writes to the disk specified byte array to the specified position.
     *
     * @param pos position to write to.
     * @param buf byte array containing the data.
     * @param buf_pos offset in buffer.
     * @param buf_len length in buffer.
     */
    final synchronized void write(long pos, byte[] buf, int buf_pos, int buf_len)
            throws IOException {
        ++writes;
        if ((logSettings & LOG_IOCALLS) != 0) {
            log.info("FileSystem.write(" + pos + ", [..], " + buf_pos + ", "
                    + buf_len + ")");
        }
        // Same reasoning as read: seek and write must not interleave with another thread's I/O.
        file.seek(pos);
        file.write(buf, buf_pos, buf_len);
    }

    //----------------------------------------------------< helper methods >---

    /**
     * Returns the parent path to a given path.
     *
     * @param path
     * @return the parent path name.
     */
    public static final String getParentDir(String path) {
        int lastSep = path.lastIndexOf(SEPARATOR_CHAR);
        // Examples: "/a/b" gives "/a", and "/a" or "a" gives "/", the root.
        return lastSep > 0 ? path.substring(0, lastSep) : SEPARATOR;
    }

    /**
     * Returns the entry name of a given path.
     *
     * @param path the path.
     * @return the entry name.
     */
    public static final String getName(String path) {
        int lastSep = path.lastIndexOf(SEPARATOR_CHAR);
        // Examples: "/a/b" gives "b", "a" gives "a", and "a/" gives "".
        return lastSep < path.length() ? path.substring(lastSep + 1) : path;
    }

    /**
     * Checks if the given integer is a power of two.
     *
     * @param x the integer.
     * @return  <code>true</code> if x is a power of two; <code>false</code>
     *          otherwise.
     */
    final static boolean isPowerOf2(int x) {
        // bits will hold the number of on bits in x
        int bits = 0;
        // mask starts with only the MSB on
        for (int mask = 0x80000000; mask != 0 && (bits <= 1); mask >>>= 1) {
            if ((x & mask) != 0) {
                bits++;
            }
        }
        return (bits == 1);
    }

    /**
     * Gets the number of bits to shift a block's index to get a block number.
     *
     * @param blockSize the block size.
     * @return the number of shifts.
     */
    protected final static int shiftFromSize(int blockSize) {
        int shift = 0;
        // Computes floor(log2). For example, 512 gives 9, 1000 gives 9, and 0 or 1 gives 0.
        while (blockSize > 1) {
            blockSize >>>= 1;
            shift++;
        }
        return shift;
    }

    /**
     * Normalizes the passed block size so that it is a power of 2. If the block
     * size is no power of two, the next lower power of two is choosen.
     *
     * @param blockSize the block size to normalize.
     */
    protected final static int normalize(int blockSize) {
        if (isPowerOf2(blockSize)) {
            return blockSize;
        } else {
            // determine power of 2 < blockSize
            int shift = shiftFromSize(blockSize);
            int _blockSize = 1 << shift;
            log.info("init: Requested blocksize " + blockSize
                    + " is not a power of 2, normalizing to " + _blockSize);
            return _blockSize;
        }
    }

    /**
     * Creates a mask from a shift. The mask has the <code>shift</code>
     * rightmost bits set.
     *
     * @param shift
     * @return the mask.
     */
    final static int maskFromShift(int shift) {
        int mask = 0;
        // Sets the low shift bits. For example, shift 9 gives 511 (0x1FF), which is the offset
        // within a 512-byte block, while a position shifted right by 9 gives the block number.
        // Shift 0 gives 0.
        for (int i = shift; i > 0; i--) {
            mask <<= 1;
            mask += 1;
        }
        return mask;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    /**
     * Resets the internal I/O statistics (read/write counters).
     */
    public void resetCounters() {
        reads = 0;
        writes = 0;
        bufferCache.resetCounters();
    }

    /**
     * @return the number of read operations.
     */
    public final int getIOReads() {
        return reads;
    }

    /**
     * @return the number of write operations.
     */
    public int getIOWrites() {
        return writes;
    }

    public int getInitialCapacity() {
        return bufferCache.getInitialCapacity();
    }

    public int getMaximumCapacity() {
        return bufferCache.getMaximumCapacity();
    }

    public int getSize() {
        return bufferCache.getSize();
    }

    public int getVersion() {
        return superBlock.getVersion();
    }

    public int getBlockOps() {
        return bufferCache.getBlockOps();
    }

    public int getWriteBlockOps() {
        return bufferCache.getWriteBlockOps();
    }

    public int getDirtyBlocks() {
        return bufferCache.getDirtyBlocks();
    }

}
