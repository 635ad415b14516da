/*
 * Validates and empties directories and files, failing fast with IllegalStateException instead of
 * returning a flag. cleanDirectory creates the directory if asked, then deletes its contents depth
 * first through delete, leaving the directory itself in place.
 */
package com.fenvetra.ee.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Checks and prepares the files and directories the agent and the proxy use. A failed check throws an
 * {@link IllegalStateException} naming the path.
 */
public final class FileCleaner {

    private FileCleaner() {
    }

    /**
     * Checks only the permissions asked for, so with both flags false any path that reaches it
     * passes.
     */
    private static void check(File f, boolean readable, boolean writable) {
        if (readable && !f.canRead()) {
            throw new IllegalStateException("cannot read " + f.getAbsolutePath());
        }
        if (writable && !f.canWrite()) {
            throw new IllegalStateException("cannot write " + f.getAbsolutePath());
        }
    }

    /** The file must exist and be readable and/or writable as asked. */
    public static void verifyFile(File f, boolean readable, boolean writable) {
        if (!f.isFile()) {
            throw new IllegalStateException("no such file: " + f.getAbsolutePath());
        }
        check(f, readable, writable);
    }

    /** The directory must exist and be readable and/or writable as asked. */
    public static void verifyDirectory(File dir, boolean readable, boolean writable) {
        if (!dir.isDirectory()) {
            throw new IllegalStateException("no such directory: " + dir.getAbsolutePath());
        }
        check(dir, readable, writable);
    }

    public static void verifyDirectoryPath(String path, boolean readable, boolean writable) {
        verifyDirectory(new File(path), readable, writable);
    }

    /** Creates the directory where asked and missing, and empties it where asked. */
    public static void cleanDirectory(File dir, boolean create, boolean deleteContents) {
        // mkdirs runs only when create is set and the directory is missing. If it fails, or create
        // is off, the call throws before deleting anything.
        if (!dir.isDirectory() && !(create && dir.mkdirs())) {
            throw new IllegalStateException("no such directory: " + dir.getAbsolutePath());
        }
        if (deleteContents) {
            File[] children = dir.listFiles();
            // listFiles returns null on an I/O error, and the loop treats that as an empty
            // directory.
            for (int i = 0; children != null && i < children.length; i++) {
                delete(children[i]);
            }
        }
    }

    public static void prepare(File dir, boolean create, boolean deleteContents) {
        cleanDirectory(dir, create, deleteContents);
    }

    private static void delete(File f) {
        // A symbolic link is deleted as a link without descending into it, so the files it points
        // to stay untouched.
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        // Children go first because a non-empty directory cannot be deleted. The first failure
        // aborts the walk and leaves the later entries in place.
        if (!f.delete()) {
            throw new IllegalStateException("cannot delete " + f.getAbsolutePath());
        }
    }

    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream in 4096-byte chunks and does not close the stream.
        for (int n; (n = in.read(buffer)) >= 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
