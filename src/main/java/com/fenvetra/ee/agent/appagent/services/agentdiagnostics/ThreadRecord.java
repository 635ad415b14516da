/*
 * Pairs a fixed logger with a state that can change.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/**
 * The last state the thread monitor saw a thread in, and the log it writes that thread's changes to.
 */
class ThreadRecord {

    private final ThreadStateLogger logger;
    /**
     * Null until the first setState, so a caller comparing with the earlier state must allow for
     * null.
     */
    private Thread.State state;

    ThreadRecord(ThreadStateLogger logger) {
        this.logger = logger;
    }

    Thread.State getState() {
        return state;
    }

    void setState(Thread.State state) {
        this.state = state;
    }

    ThreadStateLogger getLogger() {
        return logger;
    }
}
