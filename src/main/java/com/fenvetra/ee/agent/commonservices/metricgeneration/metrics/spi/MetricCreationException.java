/*
 * Checked exception carrying only a message.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

public class MetricCreationException extends Exception {

    public MetricCreationException(String message) {
        super(message);
    }
}
