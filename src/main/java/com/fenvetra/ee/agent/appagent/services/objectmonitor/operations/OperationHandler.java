/*
 * Contract between ObjectOperationHandler and the object monitor: controller operations go in
 * through processOperations, and getOperationStatuses hands back each finished operation's status
 * once.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.Collection;
import java.util.Map;

/**
 * Takes the controller's operations on the objects of the object monitoring, and tells how those it finished ended.
 */
public interface OperationHandler {

    Collection<AppAgentOperation> processOperations(Collection<AppAgentOperation> operations);

    /** The statuses of the operations finished since the last call, by operation id. */
    Map<Long, AppAgentOperationStatus> getOperationStatuses();
}
