/*
 * A runnable that flushes the given statistics reporter through the static flushInstance method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.Runnable;

/** At the end of each reporting period, sends the statistics the reporter added up to the controller. */
class RollupTask implements Runnable {

    private final TransactionStatsReporter reporter;

    RollupTask(TransactionStatsReporter reporter) {
        this.reporter = reporter;
    }

    public void run() {
        try {
            TransactionStatsReporter.flushInstance(reporter);
        } catch (Throwable t) {
            TransactionStatsReporter.getLogger().error("statistics flush failed", t);
        }
    }
}
