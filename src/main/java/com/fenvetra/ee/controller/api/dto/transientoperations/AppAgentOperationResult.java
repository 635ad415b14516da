/*
 * Fixed pair of an operation id and its final status, both set once in the constructor and never
 * changed.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;

/**
 * How an operation of the agent on a monitored object ended, by the operation's id.
 */
public class AppAgentOperationResult implements ITransientOperationResult {

    private final long operationId;
    private final AppAgentOperationStatus status;

    public AppAgentOperationResult(long operationId, AppAgentOperationStatus status) {
        this.operationId = operationId;
        this.status = status;
    }
}
