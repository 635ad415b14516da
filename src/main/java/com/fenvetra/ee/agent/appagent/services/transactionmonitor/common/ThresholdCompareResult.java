/*
 * A holder that cannot be instantiated, for the Result enum of threshold comparisons.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** What comparing a transaction's response time with its thresholds found. */
public final class ThresholdCompareResult {

    private ThresholdCompareResult() {
    }

    /**
     * ThresholdEvaluator.compare builds only BELOW_THRESHOLD, SLOW and EXTREMELY_SLOW.
     */
    public enum Result {
        BELOW_THRESHOLD,
        SLOW,
        EXTREMELY_SLOW,
        STALL,
        ABANDONED,
        NO_REPORT
    }
}
