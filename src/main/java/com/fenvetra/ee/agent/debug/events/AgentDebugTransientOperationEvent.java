/*
 * Debug event whose single detail is the operation it was created for.
 */
package com.fenvetra.ee.agent.debug.events;

public class AgentDebugTransientOperationEvent extends AgentDebugEvent {

    public AgentDebugTransientOperationEvent(String name, Object operation) {
        super(name, operation);
    }
}
