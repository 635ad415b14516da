/*
 * Singleton holding registered components in a synchronized set backed by a WeakHashMap. A
 * component no longer referenced elsewhere can drop out without being removed. Components that are
 * equal are stored once.
 */
package com.fenvetra.ee.agent.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** The live agent components (held weakly), and whether the registry is active. */
public final class AgentRegistry {

    private static final AgentRegistry INSTANCE = new AgentRegistry();

    private final Set<AgentComponent> components =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<AgentComponent, Boolean>()));
    private volatile boolean active;

    public static AgentRegistry getInstance() {
        return INSTANCE;
    }

    public void register(AgentComponent component) {
        components.add(component);
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }
}
