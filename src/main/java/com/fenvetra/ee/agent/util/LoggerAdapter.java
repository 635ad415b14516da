/*
 * Each constructor sets one of the two loggers and leaves the other null, and every method
 * branches on whether the log4j logger is set. The one-argument debug, warn and error forms go
 * through their two-argument forms with a null throwable, so a subclass overriding only the
 * two-argument forms changes both.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.logging.Level;

/** An {@link AgentLogger} writing to the agent's log4j logger, or to a java.util.logging logger. */
public class LoggerAdapter implements AgentLogger {

    private final Logger logger;
    /**
     * A null logger passed to either constructor leaves both fields null, and the first call then
     * throws NullPointerException.
     */
    private final java.util.logging.Logger julLogger;

    public LoggerAdapter(Logger logger) {
        this.logger = logger;
        this.julLogger = null;
    }

    public LoggerAdapter(java.util.logging.Logger julLogger) {
        this.logger = null;
        this.julLogger = julLogger;
    }

    public String getName() {
        return logger != null ? String.valueOf(logger) : julLogger.getName();
    }

    public boolean isTraceEnabled() {
        // Levels map to java.util.logging as trace FINEST, debug FINE, info INFO, warn WARNING and
        // error SEVERE.
        return logger != null ? logger.isTraceEnabled() : julLogger.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return logger != null ? logger.isDebugEnabled() : julLogger.isLoggable(Level.FINE);
    }

    public void trace(String message) {
        if (logger != null) {
            logger.trace(message);
        } else {
            julLogger.finest(message);
        }
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable t) {
        if (logger != null) {
            logger.debug(message, t);
        } else {
            julLogger.log(Level.FINE, message, t);
        }
    }

    public void info(String message) {
        if (logger != null) {
            logger.info(message);
        } else {
            // info and trace pass no throwable on either branch.
            julLogger.info(message);
        }
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable t) {
        if (logger != null) {
            logger.warn(message, t);
        } else {
            julLogger.log(Level.WARNING, message, t);
        }
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable t) {
        if (logger != null) {
            logger.error(message, t);
        } else {
            julLogger.log(Level.SEVERE, message, t);
        }
    }
}
