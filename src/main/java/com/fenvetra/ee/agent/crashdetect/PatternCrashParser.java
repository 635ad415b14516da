package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;

/**
 * Reads an error log found by its file name pattern.
 */
class PatternCrashParser extends CrashParser {

    PatternCrashParser(File file, AgentLogger logger) {
        super(file, logger);
    }
}
