/*
 * Abstract read view over a transaction's counters. It keeps the threshold source given at
 * construction for subclasses, and only declares the queries for the current sample, the stall
 * state, the average, the peak, the count and the total.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The state of the counters of a transaction's metrics as a reader takes it: whether the current interval has a
 * sample, whether calls stalled, and the average, peak, count and total of the response times.
 */
abstract class CounterAdapter {

    final ThresholdSource source;

    CounterAdapter(ThresholdSource source) {
        this.source = source;
    }

    abstract boolean hasCurrentSample();

    abstract boolean isStalled();

    abstract float getAverage();

    abstract float getPeak();

    abstract int getCount();

    abstract int getTotal();
}
