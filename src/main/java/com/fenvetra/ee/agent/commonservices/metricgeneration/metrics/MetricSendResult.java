/*
 * Pairs a status string with the number of metric values sent in one batch.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * The outcome of one sending of metric values to the controller.
 */
public class MetricSendResult {

    private final String status;

    private final int metricCount;

    public MetricSendResult(String status, int metricCount) {
        this.status = status;
        this.metricCount = metricCount;
    }

    public String getStatus() {
        return status;
    }

    /**
     * For example, 3 values with status "200" give "3 metric values, 200".
     */
    public String getSummary() {
        return metricCount + " metric values, " + status;
    }
}
