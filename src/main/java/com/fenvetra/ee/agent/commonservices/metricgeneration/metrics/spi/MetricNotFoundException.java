/*
 * Checked exception carrying only a message; getAggregator declares it.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

public class MetricNotFoundException extends Exception {

    public MetricNotFoundException(String message) {
        super(message);
    }
}
