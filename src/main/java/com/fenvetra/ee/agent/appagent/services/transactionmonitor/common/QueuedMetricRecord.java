/*
 * A queued metric value that records itself into its aggregator when executed. reuse swaps in a
 * new value and aggregator so the same object can be queued again, while the owning thread stays
 * fixed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

class QueuedMetricRecord implements QueuedMetricTask {

    private long value;
    private MetricAggregator timer;
    private final Thread thread;

    QueuedMetricRecord(long value, MetricAggregator timer, Thread thread) {
        this.value = value;
        this.timer = timer;
        this.thread = thread;
    }

    public void execute() {
        timer.record(value);
    }

    public void reuse(long value, MetricAggregator timer) {
        this.value = value;
        this.timer = timer;
    }

    public Thread getThread() {
        return thread;
    }
}
