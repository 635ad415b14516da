/*
 * A fixed 64-slot buffer of value and aggregator pairs that belongs to one thread. record appends
 * a pair and reports when the buffer is full, and reset empties it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/** The metric values one thread recorded and has not yet moved to a ring buffer. */
class ThreadMetricAccumulator {

    private static final int CAPACITY = 64;

    /**
     * Taken when the accumulator is constructed, so it names the thread that created it.
     */
    final long threadId = Thread.currentThread().getId();
    final long[] values = new long[CAPACITY];
    final MetricAggregator[] counts = new MetricAggregator[CAPACITY];
    int size;

    /** Adds the value; true when the buffer is full and its contents must be moved. */
    boolean record(long value, MetricAggregator timer) {
        // Precondition: size is below CAPACITY. This holds only if the caller drains the buffer
        // and calls reset as soon as record returns true.
        values[size] = value;
        counts[size] = timer;
        size++;
        return size == CAPACITY;
    }

    void reset() {
        // Only the aggregator references are cleared, so they can be garbage collected; the longs
        // in values are simply overwritten later.
        for (int i = 0; i < size; i++) {
            counts[i] = null;
        }
        size = 0;
    }
}
