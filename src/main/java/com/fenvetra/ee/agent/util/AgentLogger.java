/*
 * Wraps a log4j logger looked up by name. log maps the given level onto the matching logger method
 * by comparing the level's numeric value against thresholds from highest down.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A logger of the agent whose messages an error handler may hold back: it logs a message at a level given with the
 * call, through the agent's log4j logger.
 */
public class AgentLogger {

    private final Logger logger;
    private final String name;

    public AgentLogger(String name) {
        this.logger = Logger.getLogger(name);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void log(Object message, Throwable t, Level level) {
        int value = level.toInt();
        // Thresholds run from FATAL down, so a level between two standard ones goes to the lower
        // one. E.g. a custom value between WARN and ERROR is logged as warn, and anything below
        // DEBUG goes to trace.
        if (value >= Level.FATAL_INT) {
            logger.fatal(message, t);
        } else if (value >= Level.ERROR_INT) {
            logger.error(message, t);
        } else if (value >= Level.WARN_INT) {
            logger.warn(message, t);
        } else if (value >= Level.INFO_INT) {
            logger.info(message, t);
        } else if (value >= Level.DEBUG_INT) {
            logger.debug(message, t);
        } else {
            logger.trace(message, t);
        }
    }
}
