package com.day.fs;

import static com.day.fs.FileSystemJobsTest.*;
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.rules.*;

/** The rules the jobs rest on, and the seven faults of GAPS.md (001_fs) once mended. */
public class FileSystemRulesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(60);

    String name;
    FileSystem fs;

    @Before public void setUp() throws IOException {
        name = new File(tmp.getRoot(), "host.fs").getPath();
        fs = FileSystem.format(name, 512, 0, 0);
    }

    @After public void tearDown() throws IOException {
        if (fs != null) fs.close();
    }

    String errors() throws IOException {
        fs.sync();
        return Arrays.toString(FileSystemCheck.scan(fs).errors());
    }

    @Test public void smallestBlocksHoldLongNamesAndTripleIndirectFilesUpToTheirCapacity() throws IOException {
        fs.close();
        fs = FileSystem.format(name, 32, 0, 0); // no direct slots; triple indirect from 2304 to 18688
        String longName = "/a name far longer than one 32-byte block";
        byte[] data = new byte[18_000];
        new Random(32).nextBytes(data);
        write(fs, longName, data, false);
        fs.close();
        fs = FileSystem.open(name);
        assertEquals(new TreeSet<>(Arrays.asList(".", "..", longName.substring(1))), names(fs, "/"));
        assertArrayEquals(data, read(fs, longName));
        assertEquals("[]", errors());
        UserFile f = fs.open(longName, "rw");
        f.seek(18_688); // 256 + 2048 + 16384: past the last triple indirect block
        try { f.write(1); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("capacity")); }
        try { f.seek(-1); fail(); } catch (IOException expected) { }
        f.close();
    }

    @Test public void fault1HoleReadStopsAtTheBlockEnd() throws IOException {
        UserFile f = fs.creat("/h");
        f.seek(2000);
        f.write(new byte[] {42, 43});
        f.seek(0);
        byte[] b = new byte[2002];
        assertEquals(2002, f.read(b));
        assertEquals(42, b[2000]);
        assertEquals(43, b[2001]);
        f.close();
        byte[] c = new byte[3001];
        try (InputStream in = fs.getInputStream("/h")) { assertEquals(2002, in.read(c)); }
        assertArrayEquals(new byte[] {0, 42, 43, 0}, Arrays.copyOfRange(c, 1999, 2003));
    }

    @Test public void fault2InputStreamOnADirectoryGivesTheInodeBack() throws IOException {
        fs.mkdir("/d");
        try { fs.getInputStream("/d"); fail(); } catch (FileNotFoundException expected) { }
        assertTrue(fs.rmdir("/d"));
        assertEquals("[]", errors());
    }

    @Test public void fault3RenamedDirectoryNamesItsNewParent() throws IOException {
        fs.mkdir("/p1/moved");
        fs.mkdir("/p2");
        fs.rename("/p1/moved", "/p2/moved");
        assertEquals(fs.stat("/p2").inode, fs.stat("/p2/moved/..").inode);
        assertEquals(2, fs.getdents("/p1").length);
        assertTrue(fs.rmdir("/p1"));
        assertEquals("[]", errors());
    }

    @Test public void fault4MkdirSkipsEmptyPathParts() throws IOException {
        assertTrue(fs.mkdir("/e1//e2/"));
        assertEquals(Stat.DIRECTORY, fs.stat("/e1//e2").mode);
        assertEquals(new TreeSet<>(Arrays.asList(".", "..", "e2")), names(fs, "/e1"));
    }

    @Test public void fault5CheckOfAHostFileOver2GiB() throws IOException {
        fs.close();
        fs = FileSystem.format(name, 32768, 0, 0);
        fs.close();
        fs = null;
        try (java.io.RandomAccessFile host = new java.io.RandomAccessFile(name, "rw")) {
            host.setLength(3L << 30); // sparse: 98304 blocks of 32 KiB, all unused
        }
        fs = FileSystem.open(name, false);
        FileSystemCheck check = FileSystemCheck.scan(fs);
        for (FileSystemError e : check.errors()) assertFalse(e.toString(), e.toString().contains("size"));
        fs.close();
        fs = FileSystem.open(name); // repairs the unused blocks
        assertEquals(3L << 30, fs.size());
        assertEquals(98304, fs.blocks());
    }

    @Test public void fault6HealthyFileSystemPassesItsSizeCheckAfterClose() throws IOException {
        fs.mkdir("/a/b");
        write(fs, "/a/x", new byte[5000], false);
        fs.unlink("/a/x"); // its blocks were freed before they were ever written
        fs.close();
        fs = FileSystem.open(name, false);
        assertEquals("[]", Arrays.toString(FileSystemCheck.scan(fs).errors()));
        assertEquals((long) fs.blocks() * 512, fs.size());
    }

    @Test public void fault7RefusedWriteDoesNotHangSyncOrClose() throws IOException {
        fs.close();
        fs = FileSystem.open(new FileInputStream(name));
        write(fs, "/x", "hello".getBytes(), false);
        try { fs.sync(); fail(); } catch (IOException e) { assertEquals("file is read-only", e.getMessage()); }
        try { fs.close(); fail(); } catch (IOException expected) { } finally { fs = null; }
    }
}
