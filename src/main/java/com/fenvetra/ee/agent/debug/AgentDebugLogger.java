/*
 * Logs each event at info level through a log4j logger named after this class. The message is
 * String.valueOf of the event, so null is logged as "null".
 */
package com.fenvetra.ee.agent.debug;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Writes agent debug events to the agent log.
 */
public class AgentDebugLogger {

    private static final Logger logger = Logger.getLogger(AgentDebugLogger.class.getName());

    public void log(Object event) {
        logger.info(String.valueOf(event));
    }
}
