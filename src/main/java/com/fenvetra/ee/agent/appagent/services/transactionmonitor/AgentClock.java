/*
 * The single place the transaction monitor reads the current time from, in milliseconds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The wall clock, in milliseconds, as the transaction monitor's metrics read it. */
public final class AgentClock {

    private AgentClock() {
    }

    public static long currentTime() {
        return com.fenvetra.ee.util.Clock.now();
    }
}
