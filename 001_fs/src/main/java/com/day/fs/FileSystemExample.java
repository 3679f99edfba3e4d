/*
 * Drives one host file through two file system lifetimes with a single fs variable. The first
 * instance is closed before open assigns the second, so the host file is never held by two
 * instances at once. The second half only reports: the scan's counts come first, then each error
 * on its own line.
 */
package com.day.fs;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Formats a file system in the host file named on the command line, uses it, closes it, reopens
 * it with a check and checks it again.
 */
public final class FileSystemExample {

    public static void main(String[] args) throws Exception {
        // Without exactly one argument the program exits with status 2 before the host file is
        // touched.
        if (args.length != 1) {
            System.err.println("usage: FileSystemExample <host file>");
            System.exit(2);
        }
        FileSystem fs = FileSystem.format(args[0], 512, 0, 0);
        System.out.println("formatted " + fs);
        // Missing parents are made as well, so /docs is created here; the printed value is mkdir's
        // boolean result.
        System.out.println("mkdir /docs/notes: " + fs.mkdir("/docs/notes"));
        try (OutputStream out = fs.getOutputStream("/docs/notes/hello.txt")) {
            out.write("Hello, file system!".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = fs.getInputStream("/docs/notes/hello.txt")) {
            System.out.println("read /docs/notes/hello.txt: "
                    + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // lstat is used so a symbolic link would show its own size; the listing includes . and ..,
        // which print with a slash as directories.
        for (DirEnt e : fs.getdents("/docs/notes")) {
            Stat st = fs.lstat("/docs/notes/" + e.name);
            System.out.println("  " + e.name + (st.mode == Stat.DIRECTORY ? "/" : " " + st.size + " bytes"));
        }
        fs.close();
        System.out.println("closed");

        fs = FileSystem.open(args[0]); // checks, and repairs what it can
        System.out.println("reopened " + fs);
        FileSystemCheck check = FileSystemCheck.scan(fs);
        System.out.println("check: " + check.getDirectories() + " directories, " + check.getFiles()
                + " files, " + check.getBlocks() + " blocks, " + check.errors().length + " errors");
        // errors() is called twice, once for the count and once for this listing.
        for (FileSystemError error : check.errors()) {
            System.out.println("  " + error);
        }
        fs.close();
    }
}
