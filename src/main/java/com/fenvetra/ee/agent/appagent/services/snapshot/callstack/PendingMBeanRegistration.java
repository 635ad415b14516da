/*
 * Keeps the tracker's figures for the last period as one formatted string and shows it after the
 * tracker's class name. Each record replaces the whole string, and the field is volatile, so a
 * reader always sees one period's figures together.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.commonservices.CommonServices;

/**
 * The figures of the detailed call stack tracker for its last period, as its management view shows them.
 */
class PendingMBeanRegistration {

    private final DetailedCallStackTracker tracker;
    private volatile String lastPeriod = "";

    PendingMBeanRegistration(DetailedCallStackTracker tracker, CommonServices commonServices) {
        this.tracker = tracker;
    }

    void clear() {
        lastPeriod = "";
    }

    void record(int finished, int inner, int skipped, int applied, int timeouts, boolean captureLimitHit,
                boolean pauseLimitHit) {
        // For example, record(5, 1, 0, 4, 0, false, true) gives finished=5 inner=1 skipped=0
        // applied=4 timeouts=0 captureLimitHit=false pauseLimitHit=true.
        lastPeriod = "finished=" + finished + " inner=" + inner + " skipped=" + skipped + " applied=" + applied
                + " timeouts=" + timeouts + " captureLimitHit=" + captureLimitHit + " pauseLimitHit=" + pauseLimitHit;
    }

    public String toString() {
        return tracker.getClass().getSimpleName() + " " + lastPeriod;
    }
}
