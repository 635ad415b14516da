/*
 * Both public entry points build an oldest-first comparator and hand it to limit. limit totals the
 * size of the matching files and deletes from the front of the sorted list.
 */
package com.fenvetra.ee.util;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Keeps a set of files (logs, crash dumps) under a total size: of the files whose names start with the
 * given prefix, the oldest are deleted until the rest fit.
 */
public class FileSizeLimiter {

    public void applyLimit(File[] files, int maxBytes, String prefix) {
        limitFiles(files, maxBytes, prefix);
    }

    /** Age by last modification. */
    public void limitFiles(File[] files, int maxBytes, String prefix) {
        limit(files, maxBytes, prefix, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
    }

    /** Age by the date written in the name after the prefix; a name without one counts by its last modification. */
    public void limitDatedFiles(File[] files, int maxBytes, final String prefix, final SimpleDateFormat format) {
        limit(files, maxBytes, prefix, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(time(a), time(b));
            }

            private long time(File f) {
                // Parsing starts at the index just past the prefix and ignores any text after the
                // date. A failed parse returns null, so lastModified is used instead.
                Date d = format.parse(f.getName(), new ParsePosition(prefix.length()));
                return d == null ? f.lastModified() : d.getTime();
            }
        });
    }

    private static void limit(File[] files, long maxBytes, String prefix, Comparator<File> byAge) {
        if (files == null) {
            return;
        }
        List<File> matching = new ArrayList<File>();
        long total = 0;
        for (File f : files) {
            // Directories and files without the prefix neither count toward the total nor get
            // deleted.
            if (f.isFile() && f.getName().startsWith(prefix)) {
                matching.add(f);
                total += f.length();
            }
        }
        Collections.sort(matching, byAge);
        // Stops as soon as the total fits: for files of 5, 3 and 4 bytes, oldest first, and a
        // limit of 8, deleting the 5-byte file leaves 7 and ends the loop.
        for (int i = 0; total > maxBytes && i < matching.size(); i++) {
            File oldest = matching.get(i);
            long size = oldest.length();
            // A file that cannot be deleted leaves the total unchanged, and the loop moves on to
            // the next newer file.
            if (oldest.delete()) {
                total -= size;
            }
        }
    }
}
