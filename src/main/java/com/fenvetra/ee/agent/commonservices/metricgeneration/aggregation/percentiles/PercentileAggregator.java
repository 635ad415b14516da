/*
 * Takes samples through addSample and hands each configured percentile out as its own
 * MetricAggregator, chosen by its position in the configured array.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * Estimates several percentiles of the samples it is given.
 */
public interface PercentileAggregator {

    void addSample(long sample);

    /**
     * @return the aggregator whose value is the estimate of the percentile at the index of the configured ones
     */
    MetricAggregator getAggregator(int index);
}
