/*
 * Debug event carrying a single payload as its only detail.
 */
package com.fenvetra.ee.agent.debug.events;

public class AgentDebugEventsEvent extends AgentDebugEvent {

    public AgentDebugEventsEvent(String name, Object payload) {
        super(name, payload);
    }
}
