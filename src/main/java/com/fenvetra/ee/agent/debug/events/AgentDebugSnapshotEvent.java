/*
 * Snapshot debug event whose details go to the base event. The business transaction, diagnostic
 * session id and event object are filled in later by setters. toString appends them and prints
 * null for any that was never set.
 */
package com.fenvetra.ee.agent.debug.events;

public class AgentDebugSnapshotEvent extends AgentDebugEvent {

    private String businessTransaction;

    private String diagSessionGuid;

    private Object eventObject;

    public AgentDebugSnapshotEvent(String name, Object... details) {
        super(name, details);
    }

    public void setBusinessTransaction(String businessTransaction) {
        this.businessTransaction = businessTransaction;
    }

    public void setDiagSessionGuid(String diagSessionGuid) {
        this.diagSessionGuid = diagSessionGuid;
    }

    public void setEventObject(Object eventObject) {
        this.eventObject = eventObject;
    }

    public String toString() {
        return super.toString() + " bt=" + businessTransaction + " session=" + diagSessionGuid + " " + eventObject;
    }
}
