/*
 * Debug event whose only detail is the stats object it is given.
 */
package com.fenvetra.ee.agent.debug.events;

public class AgentDebugTSSEvent extends AgentDebugEvent {

    public AgentDebugTSSEvent(String name, Object stats) {
        super(name, stats);
    }
}
