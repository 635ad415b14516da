/*
 * An agent-level debug event: a category and a message handed straight to AgentDebugEvent.
 */
package com.fenvetra.ee.agent.debug.events;

public class AgentDebugAgentEvent extends AgentDebugEvent {

    public AgentDebugAgentEvent(String category, String message) {
        super(category, message);
    }
}
