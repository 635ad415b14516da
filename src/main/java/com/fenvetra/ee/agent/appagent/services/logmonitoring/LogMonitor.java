/*
 * Subclasses supply writeThreads to print the threads, while recordSnapshot owns the file. It
 * names the file from the snapshot's timestamp, creates the folder, writes the header and then the
 * threads, and closes the writer. Only after a successful write does it purge. A failure to write
 * is logged and ends the call without a purge.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each thread dump recorded to a new file in the given folder, named by the prefix, the time of the dump in
 * the given format and the suffix, and headed by the given line. When asked to purge, the older files of the same
 * prefix are deleted once a new one is written.
 */
public abstract class LogMonitor implements LogMonitor2 {
    protected final AgentLogger logger;
    private final File directory;
    private final String filePrefix;
    private final String fileSuffix;
    private final String timeFormat;
    private final String header;
    /**
     * Whether a successful write removes the older dumps; the six-argument constructor sets it to
     * false.
     */
    private final boolean purge;

    protected LogMonitor(AgentLogger logger, String directory, String header, String fileSuffix, String timeFormat,
                         String filePrefix) {
        this(logger, directory, header, fileSuffix, timeFormat, filePrefix, false);
    }

    protected LogMonitor(AgentLogger logger, String directory, String header, String fileSuffix, String timeFormat,
                         String filePrefix, boolean purge) {
        this.logger = logger;
        this.directory = new File(directory);
        this.filePrefix = filePrefix;
        this.fileSuffix = fileSuffix;
        this.timeFormat = timeFormat;
        this.header = header;
        this.purge = purge;
    }

    /**
     * Prints the dump's threads after the header; recordSnapshot opens and closes the writer
     * around this call.
     */
    protected abstract void writeThreads(ThreadInfo[] threads, PrintWriter writer);

    protected void recordSnapshot(ThreadSnapshot snapshot) {
        // SimpleDateFormat keeps mutable state, so a formatter is built per call rather than
        // shared; the timestamp is read as milliseconds, as Date expects.
        String time = new SimpleDateFormat(timeFormat).format(new Date(snapshot.getTimestamp()));
        // Two snapshots whose times format to the same text name the same file, and FileWriter
        // truncates it, so the later dump replaces the earlier.
        File file = new File(directory, filePrefix + time + fileSuffix);
        try {
            // The result of mkdirs is not checked: if the folder is still missing, opening the
            // file fails and is logged below.
            directory.mkdirs();
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            try {
                writer.println(header);
                writeThreads(snapshot.getThreadInfos(), writer);
            } finally {
                // Runs even when writeThreads throws, so the file handle is always released.
                writer.close();
            }
        } catch (IOException e) {
            logger.error("Could not write thread dump " + file, e);
            return;
        }
        if (purge) {
            // listFiles returns null when the folder cannot be listed, hence the check that
            // follows.
            File[] old = directory.listFiles(new PrefixFilenameFilter(filePrefix));
            if (old != null) {
                for (File f : old) {
                    // The file just written is kept; every other match is deleted, and a failed
                    // delete is only logged, so the rest are still tried.
                    if (!f.equals(file) && !f.delete()) {
                        logger.warn("Could not delete old thread dump " + f);
                    }
                }
            }
        }
    }
}
