package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;

/**
 * The figures of the detailed call stack tracker for the last period; a period in which the capture or pause limit
 * was hit is reported to the controller as an agent diagnostics event.
 */
class PendingMBeanRegistration {

    private static final long REPORT_INTERVAL_MILLIS = 60L * 60L * 1000L;

    private final DetailedCallStackTracker tracker;
    private final CommonServices commonServices;
    private volatile int[] lastPeriod = new int[5];

    PendingMBeanRegistration(DetailedCallStackTracker tracker, CommonServices commonServices) {
        this.tracker = tracker;
        this.commonServices = commonServices;
    }

    void clear() {
        lastPeriod = new int[5];
    }

    void record(int finished, int inner, int skipped, int applied, int timeouts, boolean captureLimitHit,
                boolean pauseLimitHit) {
        lastPeriod = new int[] {finished, inner, skipped, applied, timeouts};
        if ((captureLimitHit || pauseLimitHit) && commonServices != null
                && commonServices.shouldReport(EventType.AGENT_DIAGNOSTICS, REPORT_INTERVAL_MILLIS)) {
            commonServices.report(EventType.AGENT_DIAGNOSTICS, tracker + " finished=" + finished + " inner=" + inner
                    + " skipped=" + skipped + " applied=" + applied + " timeouts=" + timeouts
                    + " captureLimitHit=" + captureLimitHit + " pauseLimitHit=" + pauseLimitHit);
        }
    }

    public String toString() {
        return java.util.Arrays.toString(lastPeriod);
    }
}
