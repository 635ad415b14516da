/*
 * Diagnostic metric key that passes the id, the name as label, and the counter type to
 * TransactionMetric, in that order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/** A diagnostic metric: its counter type, its name as label, and the id of what it measures. */
public class MetricDescriptor extends TransactionMetric {

    public MetricDescriptor(BTPerformanceCounterType counterType, String metricName, long id) {
        super(id, metricName, counterType);
    }
}
