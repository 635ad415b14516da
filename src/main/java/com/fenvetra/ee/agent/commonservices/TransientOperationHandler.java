/*
 * Covers the life of operations for one session type. It runs one operation or a set at once,
 * schedules them with a callback for later results, follows session changes and stops, and hands
 * out pending results.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;

import java.util.List;
import java.util.Set;

/**
 * Runs the transient operations the controller asks for, one kind of session each.
 */
public interface TransientOperationHandler {

    SESSION_TYPE getSessionType();

    TransientEventData handleOperation(TransientOperation operation);

    Set<TransientEventData> handleOperations(Set<TransientOperation> operations);

    void scheduleOperations(Set<TransientOperation> operations, OperationCallback callback);

    void scheduleOperation(TransientOperation operation, OperationCallback callback);

    void onSessionChanged(String sessionId);

    void onSessionStop(String sessionId);

    String getSessionId();

    /**
     * TransientEventService calls getResults only while this returns true.
     */
    boolean isActive();

    List<TransientEventData> getResults();
}
