/*
 * Publishes one scrubber through a volatile static field, so every thread sees the newest install,
 * and logs its rule count.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.scrub.CompositeScrubber;
import com.fenvetra.ee.util.logging.AgentLogger;

/** Holds the scrubber the agent masks sensitive values with, installed once the configuration is read. */
public final class ScrubberRegistry {

    private static volatile CompositeScrubber scrubber;

    private ScrubberRegistry() {
    }

    public static void install(AgentLogger logger, CompositeScrubber installed) {
        scrubber = installed;
        // installed must not be null; the field is written before size() is read.
        logger.info("Sensitive data scrubbing rules installed: " + installed.size());
    }
}
