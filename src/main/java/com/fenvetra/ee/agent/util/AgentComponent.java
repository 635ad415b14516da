/*
 * Marker for parts held by the registry. Its only member is a static helper, which implementing
 * classes do not inherit.
 */
package com.fenvetra.ee.agent.util;

import java.util.HashMap;
import java.util.Map;

/** A part of the agent that registers with the {@link AgentRegistry}. */
public interface AgentComponent {

    /** The properties of an agent event that has none of its own: a new, empty map. */
    static Map<String, String> getKey() {
        return new HashMap<String, String>();
    }
}
