/*
 * Keeps an unsynchronized list of exit calls and, under the instance lock, running sample
 * statistics that toString summarizes.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the exit calls of a request as they are read, to hand them to the snapshot taken of it; for the memory
 * check of the snapshots of a business transaction it also sums the sizes measured.
 */
public class ExitCallCollector implements SnapshotRequest {

    private final List<SnapshotExitCall> exitCalls = new ArrayList<SnapshotExitCall>();
    private final String label;
    private int samples;
    private int delayedSamples;
    private long totalBytes;
    private long maxBytes;

    public ExitCallCollector() {
        this(null);
    }

    public ExitCallCollector(String label) {
        this.label = label;
    }

    public void add(SnapshotExitCall exitCall) {
        exitCalls.add(exitCall);
    }

    public List<SnapshotExitCall> getExitCalls() {
        return exitCalls;
    }

    /**
     * Example: 100 bytes, then 300 delayed, gives samples 2, delayed 1, total 400, max 300 and avg
     * 200; max starts at 0, so only positive sizes raise it.
     */
    public synchronized void addSample(long bytes, boolean delayed) {
        samples++;
        if (delayed) {
            delayedSamples++;
        }
        totalBytes += bytes;
        maxBytes = Math.max(maxBytes, bytes);
    }

    public synchronized String toString() {
        // The average uses integer division, and zero samples show 0 instead of dividing; a null
        // label adds no prefix.
        return (label == null ? "" : label + " ") + "samples=" + samples + " delayed=" + delayedSamples
                + " total=" + totalBytes + " max=" + maxBytes + " avg=" + (samples == 0 ? 0 : totalBytes / samples);
    }
}
