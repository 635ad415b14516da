/*
 * Unchecked failure of the engine, with logging helpers. Every variant ends in log, which writes a
 * warning prefixed by the context and passes this exception along so its stack trace is logged.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Raised when bindings cannot be applied, e.g. when an interceptor class cannot be made into an interceptor.
 */
public class BciEngineException extends RuntimeException {

    public BciEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public BciEngineException(String message) {
        super(message);
    }

    public void log(Logger logger, String context) {
        // With context "bind" and message "no such class", the warning reads "bind: no such
        // class".
        logger.warn(context + ": " + getMessage(), this);
    }

    public void report(Logger logger, String context) {
        // Only report and reportError accept a null logger; they fall back to a logger named for
        // this class.
        log(logger != null ? logger : Logger.getLogger(BciEngineException.class.getName()), context);
    }

    public void logTo(Logger logger, String context) {
        log(logger, context);
    }

    public void logError(Logger logger, String context) {
        log(logger, context);
    }

    public void logFailure(Logger logger, String context) {
        log(logger, context);
    }

    public void reportError(Logger logger, String context) {
        report(logger, context);
    }
}
