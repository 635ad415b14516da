/*
 * One call handles a message and a throwable at a log4j level; the other reports whether the
 * current thread is already inside error handling.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.util.org.apache.log4j.Level;

/**
 * Handles an error the agent logs, deciding whether it is logged and whether it counts against the agent's error
 * budget; neither call throws.
 */
public interface ErrorHandler {

    void safeHandleError(Object message, Throwable t, Level level);

    /** @return whether the current thread is handling an error already */
    boolean safeIsHandleErrorAlreadyCalled();
}
