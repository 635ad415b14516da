/*
 * Keeps one process-wide synchronized set of registered tables, compared by identity, that many
 * threads can add to and remove from.
 */
package com.fenvetra.ee.agent.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** The per-thread data tables the agent's interceptors keep, registered while in use. */
public final class ThreadDataRegistry {

    private static final ThreadDataRegistry INSTANCE = new ThreadDataRegistry();

    /**
     * Identity means equal-but-distinct tables stay separate and their hashCode and equals are
     * never called; registering one table twice keeps a single entry.
     */
    private final Set<Object> tables = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

    public static ThreadDataRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Object table) {
        tables.add(table);
    }

    public void unregister(Object table) {
        tables.remove(table);
    }
}
