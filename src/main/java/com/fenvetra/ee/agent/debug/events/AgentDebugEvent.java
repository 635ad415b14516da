/*
 * A named event whose varargs details are printed with Arrays.deepToString, so nested arrays show
 * their contents.
 */
package com.fenvetra.ee.agent.debug.events;

import java.util.Arrays;

/**
 * An event about the agent's own work, passed to the agent debugger when one is configured.
 */
public class AgentDebugEvent {

    private final String name;

    private final Object[] details;

    public AgentDebugEvent(String name, Object... details) {
        this.name = name;
        this.details = details;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        // getSimpleName gives the subclass name, so each event type labels itself.
        return getClass().getSimpleName() + "[" + name + "] " + Arrays.deepToString(details);
    }
}
