package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/** A metric value of an exit call held back until the call's backend is resolved. */
public interface MetricRequest {
    long getMetricValue();

    BTPerformanceCounterType getCounterType();
}
