/*
 * The caller starts the thread, waits for it as long as it chooses, then reads getFiles.
 * Exact-name mode applies when a name is given, pattern mode otherwise.
 */
package com.fenvetra.ee.agent.crashdetect;

import java.io.File;

/**
 * Lists a folder on its own thread, so that a slow file system cannot hold up the caller: either the file of one
 * name, or the files whose names match any of the patterns (regular expressions).
 */
class FileSearchThread extends Thread {

    private final CrashReportUploader uploader;

    private final File directory;

    private final String name;

    private final String[] patterns;

    /**
     * Volatile so the caller's thread sees the array once run has stored it.
     */
    private volatile File[] files;

    FileSearchThread(CrashReportUploader uploader, File directory, String name) {
        this(uploader, directory, name, null);
    }

    FileSearchThread(CrashReportUploader uploader, File directory, String[] patterns) {
        this(uploader, directory, null, patterns);
    }

    private FileSearchThread(CrashReportUploader uploader, File directory, String name, String[] patterns) {
        super("crash-file-search");
        // Daemon, so a listing stuck on a slow file system cannot keep the JVM from exiting.
        setDaemon(true);
        this.uploader = uploader;
        this.directory = directory;
        this.name = name;
        this.patterns = patterns;
    }

    public void run() {
        try {
            // listFiles gives null when the folder is missing or cannot be read, so files can
            // still be null after the thread ends.
            files = directory.listFiles(file -> matches(file.getName()));
        } catch (SecurityException e) {
            uploader.logger.warn("Cannot list " + directory + ": " + e);
        }
    }

    private boolean matches(String fileName) {
        if (name != null) {
            return fileName.equals(name);
        }
        for (String pattern : patterns) {
            // A pattern must match the whole name, not part of it: "core" does not match
            // "core.123".
            if (fileName.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the files found, or null while the search runs or when the folder cannot be listed
     */
    File[] getFiles() {
        return files;
    }
}
