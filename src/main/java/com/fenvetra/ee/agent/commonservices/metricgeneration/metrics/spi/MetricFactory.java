/*
 * Maps each metric to one aggregator, keyed by MetricData and therefore by name alone. Creation,
 * lookup, binding and removal are separate calls, and getAggregator throws rather than creating a
 * missing aggregator.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * Creates and keeps the aggregator of each metric.
 */
public interface MetricFactory {

    /**
     * @return the aggregator of the metric, created on first use
     */
    MetricAggregator createAggregator(MetricData metric) throws MetricCreationException, MetricAggregationException;

    MetricAggregator getAggregator(MetricData metric) throws MetricNotFoundException;

    /**
     * Binds the metric to the given aggregator.
     * @return the aggregator now bound to the metric
     */
    MetricAggregator create(MetricData metric, MetricAggregator aggregator);

    void registerAggregator(MetricData metric, MetricAggregator aggregator);

    void unregisterAggregator(MetricData metric);

    void remove(MetricData metric);
}
