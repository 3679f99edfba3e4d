/*
 * Each test gets a new 512-byte-block file system in a temporary host file and a 60-second limit.
 * tearDown closes whatever fs still refers to, so tests that close the instance themselves, or
 * expect close to throw, set fs to null. Tests before errors() use the public calls and check
 * results and exception types. Tests after it pin edge cases: the smallest blocks, holes, renamed
 * directories, empty path parts, hosts over 2 GiB and refused writes. Many tests end with a
 * FileSystemCheck scan that expects no errors, taken after a sync or a reopen.
 */
package com.day.fs;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.rules.*;

/** The file system through its public calls, then the rules that its calls rest on. */
public class FileSystemTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(60);

    String name;
    FileSystem fs;

    @Before public void setUp() throws IOException {
        name = new File(tmp.getRoot(), "host.fs").getPath();
        fs = FileSystem.format(name, 512, 0, 0);
    }

    @After public void tearDown() throws IOException {
        // fs is null when a test already closed it or expected its close to fail.
        if (fs != null) fs.close();
    }

    static void write(FileSystem fs, String path, byte[] data, boolean append) throws IOException {
        // With append false the file is cut to the new data first; the stream is closed before the
        // helper returns.
        try (OutputStream out = fs.getOutputStream(path, append)) { out.write(data); }
    }

    static byte[] read(FileSystem fs, String path) throws IOException {
        try (InputStream in = fs.getInputStream(path)) { return in.readAllBytes(); }
    }

    static Set<String> names(FileSystem fs, String dir) throws IOException {
        // A TreeSet makes the comparison independent of listing order.
        Set<String> s = new TreeSet<>();
        for (DirEnt d : fs.getdents(dir)) s.add(d.name);
        return s;
    }

    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    FileSystem reopen() throws IOException {
        fs.close();
        // fs is cleared before open, so if open throws, tearDown does not close the already closed
        // instance again.
        fs = null;
        return fs = FileSystem.open(name);
    }

    @Test public void formatNormalisesAndLimitsTheBlockSize() throws IOException {
        assertEquals(512, fs.blockSize());
        assertTrue(FileSystem.isFileSystem(name));
        String other = new File(tmp.getRoot(), "b.fs").getPath();
        // A request of 1000 comes back as 512, while 32 and 32768 are kept and 31 and 32769 are
        // refused: the asserted range is 32..32768.
        FileSystem f = FileSystem.format(other, 1000, 0, 0);
        assertEquals(512, f.blockSize());
        f.close();
        assertEquals(32, FileSystem.format(other, 32, 0, 0).blockSize());
        assertEquals(32768, FileSystem.format(other, 32768, 0, 0).blockSize());
        for (int bad : new int[] {31, 32769}) {
            try { FileSystem.format(other, bad, 0, 0); fail("block size " + bad); }
            catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void openChecksAndTellsAFileSystemFromAnotherFile() throws IOException {
        write(fs, "/f", bytes("kept"), false);
        fs.close();
        // The last two arguments come back from getInitialCapacity and getMaximumCapacity.
        fs = FileSystem.open(name, true, 10, 100);
        assertEquals(10, fs.getInitialCapacity());
        assertEquals(100, fs.getMaximumCapacity());
        assertArrayEquals(bytes("kept"), read(fs, "/f"));
        File text = tmp.newFile("text.txt");
        try (Writer w = new FileWriter(text)) { w.write("just some text, no file system at all"); }
        assertFalse(FileSystem.isFileSystem(text.getPath()));
        // A missing host file gives false rather than an exception.
        assertFalse(FileSystem.isFileSystem(new File(tmp.getRoot(), "missing").getPath()));
        try { FileSystem.open(text.getPath()); fail(); } catch (IOException expected) { }
        // An empty host file is refused with exactly this message.
        try { FileSystem.open(tmp.newFile("empty").getPath()); fail(); }
        catch (IOException e) { assertEquals("not a valid file system", e.getMessage()); }
    }

    @Test public void readsAReadOnlyImageFromAStream() throws IOException {
        fs.mkdir("/d");
        write(fs, "/d/f", bytes("image data"), false);
        fs.close();
        // Opened from a stream, the image has the name "-" and is read-only. Reads work and the
        // write below is accepted, but close then throws. The finally block clears fs so tearDown
        // does not try again.
        fs = FileSystem.open(new FileInputStream(name));
        assertEquals("-", fs.getRepositoryName());
        assertEquals(new TreeSet<>(Arrays.asList(".", "..", "f")), names(fs, "/d"));
        assertArrayEquals(bytes("image data"), read(fs, "/d/f"));
        write(fs, "/new", bytes("refused"), false);
        try { fs.close(); fail("image written"); } catch (IOException expected) { } finally { fs = null; }
        try { FileSystem.open(new ByteArrayInputStream(bytes("no file system"))); fail(); }
        catch (IOException expected) { }
    }

    @Test public void directoriesAreMadeListedAndRemovedOnlyWhenEmpty() throws IOException {
        // mkdir makes missing parents and returns true even when the directory already exists, as
        // the second call shows.
        assertTrue(fs.mkdir("/a/b/c"));
        assertTrue(fs.mkdir("/a/b"));
        assertEquals(new TreeSet<>(Arrays.asList(".", "..", "b")), names(fs, "/a"));
        assertEquals(0, fs.getdents("/missing").length);
        // rmdir returns false for a non-empty directory, throws IOException for a file and
        // FileNotFoundException for a missing path.
        assertFalse(fs.rmdir("/a/b"));
        assertTrue(fs.rmdir("/a/b/c"));
        assertTrue(fs.rmdir("/a/b"));
        assertNull(fs.stat("/a/b"));
        write(fs, "/a/f", bytes("x"), false);
        // A path through a regular file is refused with false rather than an exception.
        assertFalse(fs.mkdir("/a/f/g"));
        try { fs.rmdir("/a/f"); fail(); } catch (IOException expected) { }
        try { fs.rmdir("/a/none"); fail(); } catch (FileNotFoundException expected) { }
    }

    @Test public void streamsTruncateAppendAndSpanAllBlockKinds() throws IOException {
        // 200,000 bytes exceed 126976, so the file goes past the indirect blocks; seed 5 makes the
        // data repeatable.
        byte[] big = new byte[200_000]; // 512-byte blocks: direct up to 61440, indirect up to 126976
        new Random(5).nextBytes(big);
        write(fs, "/big", big, false);
        assertArrayEquals(big, read(fs, "/big"));
        // The non-append write shrinks the file to 2 bytes, and the append makes it "abcd".
        // Appending the 200,000 bytes then gives 200,004 bytes.
        write(fs, "/big", bytes("ab"), false);
        write(fs, "/big", bytes("cd"), true);
        assertArrayEquals(bytes("abcd"), read(fs, "/big"));
        write(fs, "/big", big, true);
        assertEquals(200_004, fs.stat("/big").size);
        // Reading after reopen checks the data that went through the host file. Bytes 0..3 are
        // "abcd", so bytes 4..200,003 must equal the appended copy.
        assertArrayEquals(big, Arrays.copyOfRange(reopen().getInputStream("/big").readAllBytes(), 4, 200_004));
        assertFalse(FileSystemCheck.scan(fs).hasErrors());
        try { fs.getInputStream("/none"); fail(); } catch (FileNotFoundException expected) { }
    }

    @Test public void userFileReadsAndWritesAtPositions() throws IOException {
        UserFile f = fs.creat("/u");
        // "hello world" leaves the pointer at 11. Seeking to 6 and writing "there" overwrites in
        // place, so the length stays 11. A 20-byte read then returns 11, and the next read() gives
        // -1.
        f.write(bytes("hello world"));
        assertEquals(11, f.getFilePointer());
        f.seek(6);
        f.write(bytes("there"));
        f.seek(0);
        byte[] b = new byte[20];
        assertEquals(11, f.read(b));
        assertEquals("hello there", new String(b, 0, 11, StandardCharsets.UTF_8));
        assertEquals(-1, f.read());
        f.close();
        // Any call on a closed UserFile throws.
        try { f.read(); fail(); } catch (IOException expected) { }

        UserFile r = fs.open("/u", "r");
        assertEquals(11, r.length());
        assertEquals('h', r.read());
        try { r.write(1); fail("mode r wrote"); } catch (IOException expected) { }
        r.close();
        // Opening by inode number starts at the given position 6. The 6 bytes of "THERE!" then
        // extend the file from 11 to 12 bytes.
        UserFile rw = fs.open(new FileRef(fs.stat("/u").inode, 6), "rw");
        assertEquals(6, rw.getFilePointer());
        rw.write(bytes("THERE!"));
        rw.close();
        assertArrayEquals(bytes("hello THERE!"), read(fs, "/u"));
        assertEquals(0, fs.creat("/u").length()); // creat truncates (its UserFile is left open)
        fs.mkdir("/d");
        // Both open and creat refuse a directory with FileNotFoundException.
        try { fs.open("/d", "r"); fail(); } catch (FileNotFoundException expected) { }
        try { fs.creat("/d"); fail(); } catch (FileNotFoundException expected) { }
    }

    @Test public void statFollowsLinksAndLstatDoesNot() throws IOException {
        write(fs, "/f", bytes("12345"), false);
        fs.mkdir("/d");
        fs.symlink("/f", "/s");
        Stat st = fs.stat("/f");
        assertEquals(Stat.FILE, st.mode);
        assertEquals(5, st.size);
        assertEquals(1, st.links);
        assertEquals(Stat.DIRECTORY, fs.stat("/d").mode);
        // stat follows /s to the inode of /f, while lstat reports the link itself. Both return
        // null for a missing path instead of throwing.
        assertEquals(st.inode, fs.stat("/s").inode);
        assertEquals(Stat.SYMLINK, fs.lstat("/s").mode);
        assertNull(fs.stat("/none"));
        assertNull(fs.lstat("/none"));
    }

    @Test public void hardAndSymbolicLinks() throws IOException {
        fs.mkdir("/d");
        write(fs, "/d/f", bytes("linked"), false);
        fs.link("/d/f", "/g");
        // A hard link shares the inode and raises its link count to 2.
        assertEquals(2, fs.stat("/g").links);
        assertEquals(fs.stat("/d/f").inode, fs.stat("/g").inode);
        fs.symlink("/d", "/ld");
        assertEquals("/d", fs.readlink("/ld"));
        // readlink gives null for a name that is not a symbolic link.
        assertNull(fs.readlink("/g"));
        // A symbolic link to a directory works in the middle of a path, for both reading and
        // creating files.
        assertArrayEquals(bytes("linked"), read(fs, "/ld/f"));
        write(fs, "/ld/h", bytes("through"), false);
        assertArrayEquals(bytes("through"), read(fs, "/d/h"));
        // Linking onto an existing name throws IOException, and a missing source throws
        // FileNotFoundException.
        try { fs.symlink("/g", "/ld"); fail(); } catch (IOException expected) { }
        try { fs.symlink("/none", "/l2"); fail(); } catch (FileNotFoundException expected) { }
        try { fs.link("/none", "/l3"); fail(); } catch (FileNotFoundException expected) { }
        // Removing one name keeps the data under the other and drops the count back to 1.
        fs.unlink("/d/f");
        assertArrayEquals(bytes("linked"), read(fs, "/g"));
        assertEquals(1, fs.stat("/g").links);
        fs.sync();
        assertFalse(FileSystemCheck.scan(fs).hasErrors());
    }

    @Test public void unlinkAndRenameCreatingParents() throws IOException {
        write(fs, "/a", bytes("moving"), false);
        write(fs, "/b", bytes("staying"), false);
        // rename makes the missing parents /x and /y, and refuses an existing target.
        fs.rename("/a", "/x/y/z");
        assertNull(fs.stat("/a"));
        assertArrayEquals(bytes("moving"), read(fs, "/x/y/z"));
        try { fs.rename("/b", "/x/y/z"); fail(); } catch (IOException expected) { }
        try { fs.rename("/none", "/c"); fail(); } catch (FileNotFoundException expected) { }
        fs.unlink("/b");
        assertNull(fs.stat("/b"));
        fs.sync();
        assertFalse(FileSystemCheck.scan(fs).hasErrors());
    }

    @Test public void touchCreatesSetsTimeAndRefusesMissing() throws IOException {
        fs.touch("/t");
        assertEquals(Stat.FILE, fs.stat("/t").mode);
        // With false as the third argument, touch only sets the time. The next touch on a missing
        // path shows that this form does not create the file.
        fs.touch("/t", 1234L, false);
        // The reopen shows the set time is stored, not only cached.
        assertEquals(1234L, reopen().stat("/t").lastModified);
        long before = System.currentTimeMillis();
        fs.touch("/t");
        assertTrue(fs.stat("/t").lastModified >= before);
        try { fs.touch("/none", -1, false); fail(); } catch (FileNotFoundException expected) { }
    }

    @Test public void syncCloseReopenCountersAndLogging() throws IOException {
        // The three log flags are combined with a bitwise OR and are on only around one mkdir.
        fs.enableLog(FileSystem.LOG_SYSCALLS | FileSystem.LOG_IOCALLS | FileSystem.LOG_BUFFERCACHE);
        fs.mkdir("/d");
        fs.disableLog(FileSystem.LOG_SYSCALLS | FileSystem.LOG_IOCALLS | FileSystem.LOG_BUFFERCACHE);
        write(fs, "/d/f", new byte[3000], false);
        fs.sync();
        // After sync no block is dirty, and the I/O and block counters have moved.
        assertEquals(0, fs.getDirtyBlocks());
        assertTrue(fs.getIOWrites() > 0 && fs.getWriteBlockOps() > 0 && fs.getBlockOps() > 0);
        assertEquals(1000, fs.getSize());
        assertEquals(1, fs.getVersion());
        fs.resetCounters();
        // resetCounters sets all four counters to zero.
        assertEquals(0, fs.getIOReads() + fs.getIOWrites() + fs.getBlockOps() + fs.getWriteBlockOps());
        int used = fs.blocksUsed();
        assertEquals("FileSystem(name=" + name + ", blockSize=512, totalBlocks=" + fs.blocks()
                + ", blocksUsed=" + used + ")", fs.toString());
        // The host size equals the block count times 512.
        assertEquals((long) fs.blocks() * 512, fs.size());
        reopen();
        // The reopen reads from the host again, and the block usage it reports matches what was in
        // use before the close.
        assertTrue(fs.getIOReads() > 0);
        assertEquals(used, fs.blocksUsed());
        assertEquals(3000, read(fs, "/d/f").length);
    }

    @Test public void checkFindsAndRepairsDamage() throws IOException {
        fs.mkdir("/d");
        write(fs, "/d/f", bytes("1234"), false);
        fs.symlink("/d/f", "/s");
        fs.sync();
        FileSystemCheck ok = FileSystemCheck.scan(fs);
        assertFalse(ok.hasErrors());
        assertTrue(ok.repairable());
        // Two directories (/ and /d), one file and one link. The user data is the file's 4 bytes
        // plus the link's own size.
        assertEquals(2, ok.getDirectories());
        assertEquals(1, ok.getFiles());
        assertEquals(1, ok.getSymbolicLinks());
        assertEquals(4 + fs.lstat("/s").size, ok.getUserData());
        assertEquals(fs.blocksUsed(), ok.getBlocks());
        int inode = fs.stat("/d/f").inode;
        fs.close();
        fs = null;

        // Three 512-byte blocks are added at the end of the host file. Damaged images are opened
        // with false before scanning, and the scan reports 3 errors.
        try (java.io.RandomAccessFile host = new java.io.RandomAccessFile(name, "rw")) { host.setLength(host.length() + 3 * 512); }
        fs = FileSystem.open(name, false);
        FileSystemCheck damaged = FileSystemCheck.scan(fs);
        assertEquals(3, damaged.errors().length);
        assertTrue(damaged.errors()[0].toString().contains("not used but not marked as free"));
        assertTrue(damaged.repairable());
        // After the repair, a reopen and a new scan must find nothing; the message shows the
        // reopened file system on failure.
        damaged.repair();
        assertFalse(reopen().toString(), FileSystemCheck.scan(fs).hasErrors());
        fs.close();
        fs = null;

        // This seeks to inode * 512, the first byte of block number inode at this block size, and
        // overwrites four bytes there. The scan then names that inode, calls the damage
        // unrepairable, and a plain open refuses the host.
        try (java.io.RandomAccessFile host = new java.io.RandomAccessFile(name, "rw")) { host.seek(inode * 512L); host.writeInt(77); }
        fs = FileSystem.open(name, false);
        FileSystemCheck broken = FileSystemCheck.scan(fs);
        assertFalse(broken.repairable());
        assertEquals("*** ERR: inode number " + inode + " invalid", broken.errors()[0].toString());
        fs.close();
        fs = null;
        try { FileSystem.open(name); fail(); } catch (IOException e) { assertEquals("too badly damaged", e.getMessage()); }

        // The host file is formatted again so the last case starts from an undamaged file system.
        fs = FileSystem.format(name, 512, 0, 0);
        write(fs, "/looped", bytes("1"), false);
        // The root inode is taken, its entries are gathered by a FileNameLister visitor, and it is
        // given back with putInode before any block is changed.
        Inode root = fs.getInode("/", true);
        Inode.FileNameLister lister = root.new FileNameLister();
        root.accept(lister);
        fs.putInode(root);
        // an entry chain damaged into a loop on itself
        Block entry = fs.getBlock(((DirectoryEntry) lister.getFileMap().values().iterator().next()).header());
        // Offset 0 of the entry's header block gets that block's own number. putBlock and sync
        // then write it to the host.
        entry.setInt(0, entry.number());
        fs.putBlock(entry);
        fs.sync();
        assertTrue(Arrays.toString(FileSystemCheck.scan(fs).errors()).contains("doubly references block number " + entry.number()));
    }

    @Test public void lockHeldWhileWritesArePendingReleasedAfter() throws Exception {
        File lockFile = new File(tmp.getRoot(), "fs.lock");
        FileLockHandler files = new FileLockHandler(lockFile);
        AtomicInteger locks = new AtomicInteger(), unlocks = new AtomicInteger();
        List<Boolean> heldFile = Collections.synchronizedList(new ArrayList<>());
        fs.setLockHandler(new LockHandler() {
            // Each lock records whether the lock file exists right after locking, and both calls
            // are counted.
            public void lock() { files.lock(); heldFile.add(lockFile.exists()); locks.incrementAndGet(); }
            public void unlock() { files.unlock(); unlocks.incrementAndGet(); }
        });
        // A second lock handler is refused once one is set.
        try { fs.setLockHandler(files); fail(); } catch (IllegalStateException expected) { }
        // get() fails the test if no thread with this name is running.
        Thread handler = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("DirtyBlockLockHandler")).findFirst().get();
        // Write only once the handler waits for pending writes: it would miss a write made earlier.
        while (handler.getState() != Thread.State.WAITING) Thread.sleep(10);
        write(fs, "/f", new byte[10_000], false);
        fs.sync();
        // This polls for up to 1000 × 10 ms, ten seconds, until at least one lock has happened and
        // each lock has its unlock.
        for (int i = 0; i < 1000 && (locks.get() == 0 || unlocks.get() != locks.get()); i++) Thread.sleep(10);
        assertTrue("locked while writes were pending", locks.get() > 0);
        assertEquals("released after the writes", locks.get(), unlocks.get());
        fs.close();
        fs = null;
        // Closing the file system ends the handler thread; after join, no counts can change.
        handler.join();
        // Every lock found the file present, and no file is left afterwards.
        assertFalse(heldFile.contains(false));
        assertFalse(lockFile.exists());
        assertEquals(unlocks.get(), locks.get());

        assertTrue(lockFile.createNewFile()); // held by another holder: lock waits for it
        // lock runs on its own thread so the test can see that it blocks. After the file is
        // deleted, lock finishes by creating it.
        Thread second = new Thread(files::lock);
        second.start();
        second.join(300);
        assertTrue("waits while the lock file exists", second.isAlive());
        assertTrue(lockFile.delete());
        second.join();
        assertTrue(lockFile.exists());
    }

    // The rules the calls above rest on.

    String errors() throws IOException {
        // Syncs, then returns the scan's errors as text, which is "[]" when there are none.
        fs.sync();
        return Arrays.toString(FileSystemCheck.scan(fs).errors());
    }

    @Test public void smallestBlocksHoldLongNamesAndTripleIndirectFilesUpToTheirCapacity() throws IOException {
        fs.close();
        fs = FileSystem.format(name, 32, 0, 0); // no direct slots; triple indirect from 2304 to 18688
        String longName = "/a name far longer than one 32-byte block";
        byte[] data = new byte[18_000];
        new Random(32).nextBytes(data);
        // 18,000 bytes lie inside the 18,688-byte limit, and the long name needs more than one
        // 32-byte block.
        write(fs, longName, data, false);
        fs.close();
        fs = FileSystem.open(name);
        assertEquals(new TreeSet<>(Arrays.asList(".", "..", longName.substring(1))), names(fs, "/"));
        assertArrayEquals(data, read(fs, longName));
        assertEquals("[]", errors());
        UserFile f = fs.open(longName, "rw");
        f.seek(18_688); // 256 + 2048 + 16384: past the last triple indirect block
        // A write at the limit fails with a message mentioning capacity, and a negative seek is
        // refused.
        try { f.write(1); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("capacity")); }
        try { f.seek(-1); fail(); } catch (IOException expected) { }
        f.close();
    }

    @Test public void holeReadStopsAtTheBlockEnd() throws IOException {
        UserFile f = fs.creat("/h");
        // Writing at 2000 leaves bytes 0..1999 as a hole.
        f.seek(2000);
        f.write(new byte[] {42, 43});
        f.seek(0);
        byte[] b = new byte[2002];
        // A single read returns all 2002 bytes even though the data crosses block ends:
        // UserFile.read keeps calling getBytes until len is used up or the file ends.
        assertEquals(2002, f.read(b));
        assertEquals(42, b[2000]);
        assertEquals(43, b[2001]);
        f.close();
        byte[] c = new byte[3001];
        // The stream's single read also returns all 2002 bytes. c[2002] is never written, so the
        // copied range reads 0, 42, 43, 0.
        try (InputStream in = fs.getInputStream("/h")) { assertEquals(2002, in.read(c)); }
        assertArrayEquals(new byte[] {0, 42, 43, 0}, Arrays.copyOfRange(c, 1999, 2003));
    }

    @Test public void inputStreamOnADirectoryGivesTheInodeBack() throws IOException {
        fs.mkdir("/d");
        // The refused stream must not keep the directory's inode, so the rmdir and the scan that
        // follow succeed.
        try { fs.getInputStream("/d"); fail(); } catch (FileNotFoundException expected) { }
        assertTrue(fs.rmdir("/d"));
        assertEquals("[]", errors());
    }

    @Test public void renamedDirectoryNamesItsNewParent() throws IOException {
        fs.mkdir("/p1/moved");
        fs.mkdir("/p2");
        fs.rename("/p1/moved", "/p2/moved");
        // The moved directory's .. must now be /p2. /p1 is left with only . and .., so it can be
        // removed.
        assertEquals(fs.stat("/p2").inode, fs.stat("/p2/moved/..").inode);
        assertEquals(2, fs.getdents("/p1").length);
        assertTrue(fs.rmdir("/p1"));
        assertEquals("[]", errors());
    }

    @Test public void mkdirSkipsEmptyPathParts() throws IOException {
        // Doubled and trailing slashes are skipped, so only e2 is made under e1.
        assertTrue(fs.mkdir("/e1//e2/"));
        assertEquals(Stat.DIRECTORY, fs.stat("/e1//e2").mode);
        assertEquals(new TreeSet<>(Arrays.asList(".", "..", "e2")), names(fs, "/e1"));
    }

    @Test public void checkOfAHostFileOver2GiB() throws IOException {
        fs.close();
        fs = FileSystem.format(name, 32768, 0, 0);
        fs.close();
        fs = null;
        try (java.io.RandomAccessFile host = new java.io.RandomAccessFile(name, "rw")) {
            // 3L << 30 is 3,221,225,472 bytes. That is beyond the int range, so the size checks
            // must use long arithmetic.
            host.setLength(3L << 30); // sparse: 98304 blocks of 32 KiB, all unused
        }
        fs = FileSystem.open(name, false);
        FileSystemCheck check = FileSystemCheck.scan(fs);
        // Unused blocks may be reported, but no error may be about size.
        for (FileSystemError e : check.errors()) assertFalse(e.toString(), e.toString().contains("size"));
        fs.close();
        // The plain open repairs the unused blocks, and the full 3 GiB stays the file system's
        // size.
        fs = FileSystem.open(name); // repairs the unused blocks
        assertEquals(3L << 30, fs.size());
        assertEquals(98304, fs.blocks());
    }

    @Test public void healthyFileSystemPassesItsSizeCheckAfterClose() throws IOException {
        fs.mkdir("/a/b");
        write(fs, "/a/x", new byte[5000], false);
        // Freeing blocks that were never written must still leave a host file of exactly blocks()
        // * 512 bytes.
        fs.unlink("/a/x"); // its blocks were freed before they were ever written
        fs.close();
        fs = FileSystem.open(name, false);
        assertEquals("[]", Arrays.toString(FileSystemCheck.scan(fs).errors()));
        assertEquals((long) fs.blocks() * 512, fs.size());
    }

    @Test public void refusedWriteDoesNotHangSyncOrClose() throws IOException {
        fs.close();
        fs = FileSystem.open(new FileInputStream(name));
        write(fs, "/x", "hello".getBytes(), false);
        // sync reports the refused write with this message instead of waiting on it, and close
        // fails as well.
        try { fs.sync(); fail(); } catch (IOException e) { assertEquals("file is read-only", e.getMessage()); }
        try { fs.close(); fail(); } catch (IOException expected) { } finally { fs = null; }
    }
}
