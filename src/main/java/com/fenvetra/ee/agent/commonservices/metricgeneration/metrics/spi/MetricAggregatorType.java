/*
 * Four ways of combining values; each aggregator reports one of them through getAggregatorType.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * How the values reported for a metric within one interval are combined.
 */
public enum MetricAggregatorType {
    AVERAGE,
    ADVANCED_AVERAGE,
    SUM,
    OBSERVATION_FOREVERINCREASING
}
