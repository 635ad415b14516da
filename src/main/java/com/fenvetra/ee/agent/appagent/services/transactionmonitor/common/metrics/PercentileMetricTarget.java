/*
 * Builds the metric data of one response time percentile of a component.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;

/** The metric of one percentile of a component's response times, labelled with the percentile. */
class PercentileMetricTarget extends TransactionMetric {

    PercentileMetricTarget(PercentileMetricsAggregator owner, long componentId, BTPerformanceCounterType counterType,
                           float percentile) {
        // The percentile becomes the label through String.valueOf, so 95f gives "95.0". The owner
        // is not kept.
        super(componentId, String.valueOf(percentile), counterType);
    }

    /** The metric the percentile's values of each reporting interval are reported to. */
    MetricData forInterval(long interval) {
        // Every interval maps to the same metric, since the interval is not read.
        return toMetric();
    }
}
