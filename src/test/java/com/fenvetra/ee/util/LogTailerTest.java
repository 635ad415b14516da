/*
 * Tests LogTailer's reader, which returns the text added to a log since the previous read. Only
 * complete lines are returned, and with a pattern only matching lines are kept. A file rewritten
 * from the start is read again from its beginning, and each read stops at a size limit, leaving
 * the rest for the next call.
 */
package com.fenvetra.ee.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTailerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * With append false the file is truncated and rewritten, which is how the tests make a rolled
     * log.
     */
    private static void append(File f, String text, boolean append) throws IOException {
        FileOutputStream out = new FileOutputStream(f, append);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Test
    public void eachReadReturnsTheCompleteLinesAppendedSinceTheLastOne() throws IOException {
        File log = folder.newFile("agent.log");
        append(log, "one\ntwo\nthr", false);
        LogTailer.Reader reader = new LogTailer(log.getPath(), null, 4, 1000).getReader();
        // thr has no newline yet, so it is held back until its line completes.
        assertEquals("one\ntwo\n", reader.read());
        assertEquals("", reader.read());
        append(log, "ee\n", true);
        // The held-back thr joins the appended ee into one complete line.
        assertEquals("three\n", reader.read());
    }

    @Test
    public void keepsOnlyMatchingLinesAndStartsOverOnARolledFile() throws IOException {
        File log = folder.newFile("agent.log");
        append(log, "INFO a\nWARN b\nINFO c\n", false);
        // Only lines matching WARN are kept; both INFO lines are dropped.
        LogTailer.Reader reader = new LogTailer(log.getPath(), "WARN", 1024, 1000).getReader();
        assertEquals("WARN b\n", reader.read());
        // The rewrite leaves 7 bytes, fewer than the 21 already read, so the reader starts over
        // from the top and returns WARN d.
        append(log, "WARN d\n", false);
        assertEquals("WARN d\n", reader.read());
    }

    @Test
    public void aReadStopsAtTheSizeLimitAndTheNextGoesOn() throws IOException {
        File log = folder.newFile("agent.log");
        append(log, "aaaa\nbbbb\n", false);
        // With a limit of 7, the first read stops after aaaa and its newline (5 bytes), since
        // adding bbbb would make 10; the second read carries on from there.
        LogTailer.Reader reader = new LogTailer(log.getPath(), null, 1024, 7).getReader();
        assertEquals("aaaa\n", reader.read());
        assertEquals("bbbb\n", reader.read());
    }
}
