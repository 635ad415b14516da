/*
 * The Reader's byte offset is the only state kept between reads, and each read opens, reads and
 * closes the file anew. The offset advances only past the last newline, so a partial last line is
 * read again whole next time.
 */
package com.fenvetra.ee.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Follows a log file: each read returns the lines appended since the previous read, at most {@code maxSize}
 * characters of them, read {@code bufferSize} bytes at a time. A line pattern, when given, keeps only the lines that
 * contain a match. A file that became shorter was rolled over and is read again from its start.
 */
public class LogTailer {

    private final String fileName;
    private final Pattern pattern;
    private final int bufferSize;
    private final int maxSize;
    private final Reader reader = new Reader();

    public LogTailer(String fileName, String format, int bufferSize, int maxSize) {
        this.fileName = fileName;
        this.pattern = format == null ? null : Pattern.compile(format);
        this.bufferSize = bufferSize;
        this.maxSize = maxSize;
    }

    public Reader getReader() {
        return reader;
    }

    public class Reader {
        /**
         * Byte position up to which lines have been returned; it starts at 0, so the first read
         * begins at the start of the file.
         */
        private long offset;

        /** The complete lines appended since the last read, or an empty string when there are none. */
        public synchronized String read() throws IOException {
            RandomAccessFile file = new RandomAccessFile(fileName, "r");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                if (file.length() < offset) {
                    offset = 0;
                }
                file.seek(offset);
                byte[] buffer = new byte[bufferSize];
                int n;
                // Each read is capped at the room left, so the collected bytes never exceed
                // maxSize. A result of 0 or -1 at end of file ends the loop.
                while (data.size() < maxSize
                        && (n = file.read(buffer, 0, Math.min(buffer.length, maxSize - data.size()))) > 0) {
                    data.write(buffer, 0, n);
                }
            } finally {
                file.close();
            }
            byte[] bytes = data.toByteArray();
            int end = bytes.length;
            // Cuts back to just after the last newline, leaving the bytes of an unfinished line
            // for the next read.
            while (end > 0 && bytes[end - 1] != '\n') {
                end--;
            }
            // Applies only when the buffer filled without any newline; otherwise the offset would
            // never move and every read would return nothing.
            if (end == 0 && bytes.length >= maxSize) {
                end = bytes.length; // a line longer than the limit is passed on in pieces
            }
            offset += end;
            String text = new String(bytes, 0, end, Charset.defaultCharset());
            if (pattern == null) {
                return text;
            }
            StringBuilder out = new StringBuilder();
            // The lookbehind split keeps each newline attached to its line, so kept lines are
            // appended unchanged.
            for (String line : text.split("(?<=\n)")) {
                if (pattern.matcher(line).find()) {
                    out.append(line);
                }
            }
            return out.toString();
        }
    }
}
