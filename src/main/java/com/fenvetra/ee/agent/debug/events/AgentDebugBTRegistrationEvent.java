/*
 * Debug event for a business transaction registration. The base event holds the name and the
 * response payload as its only detail. The request payload and diagnostic list are set later and
 * appended by toString.
 */
package com.fenvetra.ee.agent.debug.events;

import java.util.List;

public class AgentDebugBTRegistrationEvent extends AgentDebugEvent {

    private Object requestPayload;

    private List applicationDiagnosticDatas;

    public AgentDebugBTRegistrationEvent(String name, Object responsePayload) {
        super(name, responsePayload);
    }

    public void setRequestPayload(Object requestPayload) {
        this.requestPayload = requestPayload;
    }

    public void setApplicationDiagnosticDatas(List applicationDiagnosticDatas) {
        this.applicationDiagnosticDatas = applicationDiagnosticDatas;
    }

    public String toString() {
        // Either extra field prints as null when its setter was never called.
        return super.toString() + " request=" + requestPayload + " diagnostics=" + applicationDiagnosticDatas;
    }
}
