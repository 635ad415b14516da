/*
 * Answers from the file's name and modification time alone and never reads its contents, so it has
 * no process name.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;

/**
 * A crash file that is no error log (e.g. a core file): it belongs to the process whose id its name holds, and the
 * crash happened when it was written.
 */
class FallbackCrashParser extends CrashParser {

    FallbackCrashParser(File file, AgentLogger logger) {
        super(file, logger);
    }

    /**
     * A plain substring test: pid 123 matches both core.123 and core.41234.
     */
    boolean matchesProcess(long pid) {
        return file.getName().contains(Long.toString(pid));
    }

    String getProcessName() {
        return null;
    }

    long getCrashTime() {
        return file.lastModified();
    }
}
