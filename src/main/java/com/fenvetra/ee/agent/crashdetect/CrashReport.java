/*
 * Holds, in fields set once by this package, the report's timestamp and path, the known process
 * properties, the crash file's parser and the crash files. Of these, only the parser is hidden
 * from callers outside the package.
 */
package com.fenvetra.ee.agent.crashdetect;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The crash files found for a process and what is known of the process.
 */
public class CrashReport {

    private final long timestamp;

    private final String path;

    private final Map<String, String> properties;

    private final CrashParser parser;

    private final List<File> files;

    CrashReport(long timestamp, String path, Map<String, String> properties, CrashParser parser, List<File> files) {
        this.timestamp = timestamp;
        this.path = path;
        this.properties = properties;
        this.parser = parser;
        this.files = files;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    CrashParser getParser() {
        return parser;
    }

    public List<File> getFiles() {
        return files;
    }
}
