/*
 * Checked exception carrying only a message; failRegistration declares it.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

public class MetricRegistrationException extends Exception {

    public MetricRegistrationException(String message) {
        super(message);
    }
}
