/*
 * Adds nothing to CrashParser; the type alone marks how the file was found.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;

/**
 * Reads the error log the JVM's command line named.
 */
class DirectCrashParser extends CrashParser {

    DirectCrashParser(File file, AgentLogger logger) {
        super(file, logger);
    }
}
