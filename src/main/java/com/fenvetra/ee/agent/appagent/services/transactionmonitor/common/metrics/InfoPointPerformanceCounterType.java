/*
 * Counter types for information points; InfoPointMetricFactory averages the first two and sums the
 * rest.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/** The performance counters the agent reports for information points. */
public enum InfoPointPerformanceCounterType {
    AVERAGE_RESPONSE_TIME,
    AVERAGE_CPU_USED,
    CALLS_PER_MIN,
    ERRORS_PER_MIN,
    NUMBER_OF_CALLS,
    NUMBER_OF_ERRORS
}
