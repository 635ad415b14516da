/*
 * Callbacks the samplers use: a switch for per-transaction detail and two counters, one for
 * samples taken and one for samples dropped.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Counts what the call stack samplers do for the snapshot statistics, and whether they are kept per transaction.
 */
public interface DetailProvider {

    void setDetailMode(boolean detailMode);

    void incrementDroppedCallstackSamples();

    void incrementCallstackSamplesTaken();
}
