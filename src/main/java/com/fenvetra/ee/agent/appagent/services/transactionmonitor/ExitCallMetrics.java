/*
 * Holds two counter arrays and adds each exit call to both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * The metrics one exit point of a transaction updates: those of its business transaction and those of the tier, each
 * the calls, total time and errors the exit call statistics keep for the backend.
 */
public class ExitCallMetrics {

    /**
     * Slot 0 counts calls, slot 1 sums response time and slot 2 counts errors, as add writes them,
     * so each array needs at least three slots.
     */
    private volatile AtomicLongArray transactionMetric;
    private volatile AtomicLongArray tierMetric;

    public boolean isInitialized() {
        return transactionMetric != null;
    }

    public void initialize(AtomicLongArray transactionMetric, AtomicLongArray tierMetric) {
        // The tier array is written before the transaction array because isInitialized reads only
        // the latter: a thread that sees it non-null also sees the tier array, through the
        // volatile write order.
        this.tierMetric = tierMetric;
        this.transactionMetric = transactionMetric;
    }

    /** Adds one call of the given response time to both metrics. */
    public void record(int responseTime, boolean error) {
        add(transactionMetric, responseTime, error);
        add(tierMetric, responseTime, error);
    }

    private static void add(AtomicLongArray metric, int responseTime, boolean error) {
        metric.incrementAndGet(0);
        metric.addAndGet(1, responseTime);
        if (error) {
            metric.incrementAndGet(2);
        }
    }
}
