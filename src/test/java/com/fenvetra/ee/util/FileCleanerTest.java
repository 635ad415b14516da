/*
 * Checks that FileCleaner.cleanDirectory removes a symbolic link inside the cleaned folder without
 * following it, so a file in the folder the link points to survives. Where symbolic links cannot
 * be created, the test is skipped rather than failed.
 */
package com.fenvetra.ee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCleanerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cleaningRemovesALinkButNotTheFilesOfTheFolderItPointsTo() throws Exception {
        File outside = folder.newFolder("outside");
        File kept = new File(outside, "kept.txt");
        assertTrue(kept.createNewFile());
        File dir = folder.newFolder("cleaned");
        try {
            Files.createSymbolicLink(new File(dir, "link").toPath(), outside.toPath());
        } catch (Exception e) {
            // assumeNoException marks the test skipped, not failed, when the file system or
            // permissions forbid links.
            Assume.assumeNoException(e);
        }

        FileCleaner.cleanDirectory(dir, false, true);

        // An empty listing: the link itself is gone.
        assertEquals(0, dir.list().length);
        assertTrue(kept.exists());
    }
}
