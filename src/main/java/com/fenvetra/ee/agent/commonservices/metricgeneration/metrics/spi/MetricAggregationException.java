/*
 * Checked exception carrying only a message.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

public class MetricAggregationException extends Exception {

    public MetricAggregationException(String message) {
        super(message);
    }
}
