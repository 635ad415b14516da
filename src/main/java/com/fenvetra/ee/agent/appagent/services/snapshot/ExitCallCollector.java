package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the exit calls of a request as they are read, to hand them to the snapshot taken of it.
 */
public class ExitCallCollector implements SnapshotRequest {

    private final List<SnapshotExitCall> exitCalls = new ArrayList<SnapshotExitCall>();

    public void add(SnapshotExitCall exitCall) {
        exitCalls.add(exitCall);
    }

    public List<SnapshotExitCall> getExitCalls() {
        return exitCalls;
    }
}
