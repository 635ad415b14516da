/*
 * Exposes the agent-package adapter under this package and adds nothing beyond passing the logger
 * to its constructor.
 */
package com.fenvetra.ee.util;

/** The agent's {@link com.fenvetra.ee.util.logging.AgentLogger} over a java.util.logging logger. */
public class LoggerAdapter extends com.fenvetra.ee.agent.util.LoggerAdapter {

    public LoggerAdapter(java.util.logging.Logger logger) {
        super(logger);
    }
}
