/*
 * Plain enum with no fields; its constants name metric counters, as BusinessTransactionMetrics
 * does with AVERAGE_RESPONSE_TIME, CALLS_PER_MIN, ERRORS_PER_MIN and HOTSPOT_CALLCOUNT. Inserting
 * a constant shifts the ordinals of those after it, for any code that relies on them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/** The performance counters the agent reports for business transactions, exit points and diagnostics. */
public enum BTPerformanceCounterType {
    AVERAGE_RESPONSE_TIME,
    AVERAGE_RESPONSE_TIME_IN_NANOS,
    AVERAGE_ASYNC_PROCESSING_TIME,
    PERCENTILE_RESPONSE_TIME,
    CALLS_PER_MIN,
    ERRORS_PER_MIN,
    COLLECTION_SIZE,
    DEEP_SIZE,
    SHALLOW_SIZE,
    GROWTH_FACTOR,
    INSTANCE_COUNT,
    HOTSPOT_CALLCOUNT,
    HOTSPOT_SNAP_COUNT,
    HOTSPOT_SNAP_SENT_COUNT,
    HOTSPOT_SNAP_DROP_COUNT,
    SOCKET_READ_BYTES,
    SOCKET_READ_COUNT,
    SOCKET_READ_TIME,
    SOCKET_WRITE_BYTES,
    SOCKET_WRITE_COUNT,
    SOCKET_WRITE_TIME,
    CONCURRENCY,
    SEGMENT_DURATION,
    SEGMENT_CPU_TIME,
    SEGMENT_WAIT_TIME,
    SEGMENT_BLOCK_TIME,
    SEGMENT_IO_TIME,
    SEGMENT_GC_TIME
}
