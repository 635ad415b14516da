/*
 * Runs an operation the controller sends and returns its runbook result.
 */
package com.fenvetra.ee.agent;

import com.fenvetra.ee.agent.runbook.RunbookResult;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

/**
 * Runs an operation the controller asks the agent for.
 */
public interface OperationExecutor {

    RunbookResult execute(AppAgentOperation operation);
}
