/*
 * Supplies the exit calls a request has already made, which a new transaction snapshot starts
 * from.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

/**
 * What a new transaction snapshot is taken with: the exit calls already made by the request it records.
 */
public interface SnapshotRequest {

    List<SnapshotExitCall> getExitCalls();
}
