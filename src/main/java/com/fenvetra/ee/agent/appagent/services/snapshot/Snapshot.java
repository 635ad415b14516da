/*
 * A non-instantiable holder for the CpuTimeCapture options; SnapshotContext always passes NONE
 * when it starts sampling.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Settings of the call stack snapshots.
 */
public final class Snapshot {

    // What a call graph records of each sampled call besides its time
    public enum CpuTimeCapture {
        NONE, BLOCK_WAIT, BLOCK_WAIT_CPU, ESTIMATE_BLOCK_WAIT
    }

    private Snapshot() {
    }
}
