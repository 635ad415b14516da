/*
 * Adds to the event fields the operation name, its id and the session id and type, plus two
 * arrays: parameters going to the agent and results coming back. Both arrays are stored and
 * returned as the same array, and every field stays null until its setter runs.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * An operation the controller asks the agent to run in a transient session, with its parameters; the result of
 * running it (a {@link TransientEventData}) carries the same operation, ids and session and adds the result data.
 */
public class TransientOperation extends AgentEventData {
    /**
     * Holds parameter objects such as TailLogsOnNodeParameters, typed by the marker interface so
     * one operation can carry any kind.
     */
    private ITransientOperationParameters[] nvpList;
    /**
     * Holds results such as TailLogsOnNodeResult or AppAgentOperationResult, typed by the result
     * marker interface.
     */
    private ITransientOperationResult[] data;
    private String operation;
    /**
     * Kept as a string, unlike the long operation id in AppAgentOperationResult.
     */
    private String opId;
    private String sessionId;
    private String sessionType;

    public ITransientOperationParameters[] getNvpList() {
        return nvpList;
    }

    public void setNvpList(ITransientOperationParameters[] nvpList) {
        this.nvpList = nvpList;
    }

    public ITransientOperationResult[] getData() {
        return data;
    }

    public void setData(ITransientOperationResult[] data) {
        this.data = data;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOpId() {
        return opId;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }
}
