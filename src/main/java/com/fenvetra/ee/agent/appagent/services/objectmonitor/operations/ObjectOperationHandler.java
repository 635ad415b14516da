/*
 * Serves the controller's object-monitor sessions. Each transient operation's parameters that are
 * AppAgentOperation instances go to the OperationHandler, and the statuses it hands back are
 * wrapped in a TransientEventData stamped with that operation's session fields. The last operation
 * handled becomes current, and getResults reports later statuses under it until its session stops.
 * scheduleOperations defers handling to a ScheduledOperationsTask one second later.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.ScheduledOperationsTask;
import com.fenvetra.ee.agent.commonservices.OperationCallback;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.transientoperations.AppAgentOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The object monitor's operations as the controller's transient operations bring them: the parameters of an
 * operation are the operations on monitored objects (content summary, dump, deep size, accessors, properties), which
 * go to the object monitor; the results are the statuses of the operations it has finished, those finished later
 * in the rounds that follow while the session lasts.
 */
public class ObjectOperationHandler implements TransientOperationHandler {

    private final OperationHandler operations;
    private final Scheduler scheduler;
    /**
     * Volatile, and each reader copies it into a local once, so a check and the use that follows
     * see the same operation even if another thread replaces it.
     */
    private volatile TransientOperation currentOperation;

    public ObjectOperationHandler(OperationHandler operations, Scheduler scheduler) {
        this.operations = operations;
        this.scheduler = scheduler;
    }

    public SESSION_TYPE getSessionType() {
        return SESSION_TYPE.OBJECT_MONITOR;
    }

    public TransientEventData handleOperation(TransientOperation operation) {
        // Set before processing, so getResults and the session checks already refer to this
        // operation.
        currentOperation = operation;
        List<AppAgentOperation> requested = new ArrayList<AppAgentOperation>();
        if (operation.getNvpList() != null) {
            for (ITransientOperationParameters parameter : operation.getNvpList()) {
                // Parameters of other types are ignored, and a null list sends an empty list.
                if (parameter instanceof AppAgentOperation) {
                    requested.add((AppAgentOperation) parameter);
                }
            }
        }
        operations.processOperations(requested);
        // Statuses are taken right after processing, so those already finished come back in this
        // reply and not again through getResults.
        return resultOf(operation, operations.getOperationStatuses());
    }

    public Set<TransientEventData> handleOperations(Set<TransientOperation> batch) {
        Set<TransientEventData> results = new HashSet<TransientEventData>();
        // Each operation is handled in turn and becomes current, so the set's iteration order
        // decides which one stays current.
        for (TransientOperation operation : batch) {
            results.add(handleOperation(operation));
        }
        return results;
    }

    public void scheduleOperations(Set<TransientOperation> batch, OperationCallback callback) {
        if (batch != null && !batch.isEmpty()) {
            // A null or empty batch schedules nothing.
            scheduler.schedule(new ScheduledOperationsTask(this, batch, callback), 1L, AgentTimeUnit.SECONDS);
        }
    }

    public void scheduleOperation(TransientOperation operation, OperationCallback callback) {
        scheduleOperations(Collections.singleton(operation), callback);
    }

    // A new session leaves the operations of the last one running: their statuses come with the new one
    public void onSessionChanged(String sessionId) {
    }

    public void onSessionStop(String sessionId) {
        TransientOperation current = currentOperation;
        // Only a stop for the current operation's session clears it; a stop for any other session
        // is ignored.
        if (current != null && current.getSessionId() != null && current.getSessionId().equals(sessionId)) {
            currentOperation = null;
        }
    }

    public String getSessionId() {
        TransientOperation current = currentOperation;
        return current != null ? current.getSessionId() : null;
    }

    public boolean isActive() {
        return currentOperation != null;
    }

    // The statuses of the operations finished since the last round, under the session's operation
    public List<TransientEventData> getResults() {
        TransientOperation current = currentOperation;
        Map<Long, AppAgentOperationStatus> statuses = operations.getOperationStatuses();
        if (current == null || statuses.isEmpty()) {
            // Returns null, not an empty list, when there is no current operation or nothing new
            // to report.
            return null;
        }
        return Collections.singletonList(resultOf(current, statuses));
    }

    private static TransientEventData resultOf(TransientOperation operation, Map<Long, AppAgentOperationStatus> statuses) {
        TransientEventData result = new TransientEventData();
        result.setOperation(operation.getOperation());
        result.setOpId(operation.getOpId());
        result.setSessionId(operation.getSessionId());
        result.setSessionType(operation.getSessionType());
        List<ITransientOperationResult> data = new ArrayList<ITransientOperationResult>();
        for (Map.Entry<Long, AppAgentOperationStatus> status : statuses.entrySet()) {
            // One result per status, keyed by operation id; an empty map gives an empty data
            // array.
            data.add(new AppAgentOperationResult(status.getKey().longValue(), status.getValue()));
        }
        result.setData(data.toArray(new ITransientOperationResult[data.size()]));
        return result;
    }
}
