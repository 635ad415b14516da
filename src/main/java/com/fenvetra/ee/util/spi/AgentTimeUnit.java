/*
 * Units that the scheduler methods take with their delays and periods.
 */
package com.fenvetra.ee.util.spi;

/** Time units of the agent's schedulers; each name is that of the matching {@code java.util.concurrent.TimeUnit}. */
public enum AgentTimeUnit {
    MILLISECONDS,
    SECONDS
}
