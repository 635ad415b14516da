/*
 * Demotes info, warn and error to debug; the one-argument warn and error of LoggerAdapter call
 * these two-argument forms, so they are demoted too.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/** An {@link LoggerAdapter} that writes every message at debug level, for chatty callers. */
public class Log4jDebugAdapter extends LoggerAdapter {

    public Log4jDebugAdapter(Logger logger) {
        super(logger);
    }

    @Override
    public void info(String message) {
        debug(message);
    }

    @Override
    public void warn(String message, Throwable t) {
        // The throwable is passed on, not dropped.
        debug(message, t);
    }

    @Override
    public void error(String message, Throwable t) {
        debug(message, t);
    }
}
