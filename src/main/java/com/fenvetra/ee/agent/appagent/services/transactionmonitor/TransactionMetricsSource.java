/*
 * Every method is a default, so an implementation overrides only what it measures. Left alone,
 * both flags are false and every count and time is 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The thread measurements of a transaction or of a part of it: stalls, waits and runs by count and time, and the
 * CPU and wait times of its threads. A source that takes none says so, and its values are not read.
 */
public interface TransactionMetricsSource {

    default boolean hasThreadMetrics() {
        return false;
    }

    default long getStallCount() {
        return 0L;
    }

    default long getStallTime() {
        return 0L;
    }

    default long getWaitCount() {
        return 0L;
    }

    default long getWaitTime() {
        return 0L;
    }

    default long getRunCount() {
        return 0L;
    }

    default long getRunTime() {
        return 0L;
    }

    /**
     * A flag separate from hasThreadMetrics, so a source may set one true and leave the other
     * false.
     */
    default boolean hasThreadStats() {
        return false;
    }

    default long getCpuTime() {
        return 0L;
    }

    default long getSyncWaitTime() {
        return 0L;
    }

    default long getCompletedWaitTime() {
        return 0L;
    }

    default long getCompletionDelayTime() {
        return 0L;
    }

    /**
     * Totals default to zero too, so a source that overrides getCpuTime but not getTotalCpuTime
     * still reports 0 as its total.
     */
    default long getTotalCpuTime() {
        return 0L;
    }

    default long getTotalSyncWaitTime() {
        return 0L;
    }
}
