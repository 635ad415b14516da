/*
 * Single lookup that can fail while creating either the metric or its aggregator, as its two
 * checked exceptions show.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * Hands out the aggregator of a metric.
 */
public interface MetricGenerator {

    MetricAggregator aggregatorFor(MetricData metric) throws MetricCreationException, MetricAggregationException;
}
