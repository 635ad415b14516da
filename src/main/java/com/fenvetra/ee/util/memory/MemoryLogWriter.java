/*
 * Sends sizes to the agent logger at debug level, and reports giving up on an object as a warning,
 * which is logged whatever the debug setting.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

/** Writes the sizes memory monitoring measures to the diagnostics log. */
public class MemoryLogWriter {

    private final AgentLogger logger;

    public MemoryLogWriter(AgentLogger logger, String logsDir) {
        this.logger = logger;
    }

    void sized(String key, long id, long size, int objects) {
        // Checked first so the message is not built when debug is off.
        if (logger.isDebugEnabled()) {
            logger.debug("size of " + key + " [" + id + "]: " + size + " bytes in " + objects + " objects");
        }
    }

    void givenUp(String key, long id, int badCount) {
        logger.warn("memory of " + key + " [" + id + "] is no longer measured: " + badCount
                + " measurements stopped at the object limit");
    }
}
