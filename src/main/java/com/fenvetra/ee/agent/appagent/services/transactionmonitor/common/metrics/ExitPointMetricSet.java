package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/** The metrics of one exit point: response time (plain and detailed), calls and errors. */
public class ExitPointMetricSet {

    private final MetricAggregator timeMetric;
    private final MetricAggregator detailedTimeMetric;
    private final MetricAggregator countMetric;
    private final MetricAggregator errorMetric;

    public ExitPointMetricSet(MetricAggregator timeMetric, MetricAggregator detailedTimeMetric,
                              MetricAggregator countMetric, MetricAggregator errorMetric) {
        this.timeMetric = timeMetric;
        this.detailedTimeMetric = detailedTimeMetric;
        this.countMetric = countMetric;
        this.errorMetric = errorMetric;
    }

    public MetricAggregator getTimeMetric() {
        return timeMetric;
    }

    public MetricAggregator getDetailedTimeMetric() {
        return detailedTimeMetric;
    }

    public MetricAggregator getCountMetric() {
        return countMetric;
    }

    public MetricAggregator getErrorMetric() {
        return errorMetric;
    }
}
