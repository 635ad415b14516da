/*
 * Single-method interface that hands over a value together with the aggregator it is meant for.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Takes values for aggregators from the application's threads, to be added to them later.
 */
public interface MetricDataReporter {

    void submit(long value, MetricAggregator aggregator);
}
