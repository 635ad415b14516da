package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/** A metric value waiting in a queue of {@link BackgroundTransactionDataReporter} for its aggregator. */
interface QueuedMetricTask {

    /** Hands the value to its aggregator. */
    void execute();

    /** Makes the executed task carry another value. */
    void reuse(long value, MetricAggregator timer);

    /** The thread whose queue the task goes back to once executed, or null. */
    Thread getThread();
}
