package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Watches the values an aggregator takes.
 */
public interface CorrelationInterceptor {
}
