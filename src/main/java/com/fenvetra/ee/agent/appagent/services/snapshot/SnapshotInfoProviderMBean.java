/*
 * Management interface for snapshot settings and counters. Under the JMX standard MBean
 * convention, is/get methods become attributes, setDetailMode makes detail mode writable, and
 * resetCounts is an operation.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The snapshot statistics and settings as a management bean shows them.
 */
public interface SnapshotInfoProviderMBean {

    boolean isDetailMode();

    void setDetailMode(boolean detailMode);

    boolean isShowRawSQL();

    int getMinDurationForJDBCCallSample();

    int getMinDurationForJDBCResultSetIterationSample();

    int getMinDurationForCustomActivityHandOffCallSample();

    boolean isShouldOptimizeCustomActivityHandOffCallForSampling();

    int getNumberOfShapshotsCurrentlyRunning();

    int getNumberOfSnapshotsCompleted();

    int getNumberOfDroppedCallstackSamples();

    int getNumberOfCallstackSamplesTaken();

    /**
     * Per-transaction and per-policy counts come back as single strings rather than maps.
     */
    String getNumberOfSnapshotsCompletedByTransaction();

    String getNumberOfSnapshotsCompletedByPolicy();

    void resetCounts();
}
