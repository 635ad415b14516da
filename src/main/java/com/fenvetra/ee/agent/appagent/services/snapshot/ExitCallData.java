/*
 * An immutable holder of a snapshot's exit calls together with a truncation flag and a message;
 * the message may be null, which is what SnapshotContext passes.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/** The exit calls a snapshot kept, and whether some were left out. */
public class ExitCallData {

    private final SnapshotExitCall[] exitCalls;
    private final boolean truncated;
    private final String truncationMessage;

    public ExitCallData(SnapshotExitCall[] exitCalls, boolean truncated, String truncationMessage) {
        // The array is stored and handed out as is, so a change to it by either side is seen by
        // both.
        this.exitCalls = exitCalls;
        this.truncated = truncated;
        this.truncationMessage = truncationMessage;
    }

    public SnapshotExitCall[] getExitCalls() {
        return exitCalls;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getTruncationMessage() {
        return truncationMessage;
    }
}
