/*
 * One shared instance maps each runtime class to its holder; register and snapshot are
 * synchronized on it, and a holder is created on first use and never removed.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import java.util.HashMap;
import java.util.Map;

/**
 * The live objects the agent keeps track of, by class, for the instance report.
 */
public class ReferenceRegistry {

    private static final ReferenceRegistry INSTANCE = new ReferenceRegistry();

    private final Map<Class<?>, ReferenceHolder<ReferencedObject>> holders = new HashMap<Class<?>, ReferenceHolder<ReferencedObject>>();

    public static ReferenceRegistry instance() {
        return INSTANCE;
    }

    public synchronized void register(ReferencedObject object) {
        // Keyed by getClass, so a subclass gets a holder of its own; a null object throws
        // NullPointerException here.
        ReferenceHolder<ReferencedObject> holder = holders.get(object.getClass());
        if (holder == null) {
            holder = new ReferenceHolder<ReferencedObject>();
            holders.put(object.getClass(), holder);
        }
        holder.add(object);
    }

    /**
     * @return a copy of the holders by class
     */
    public synchronized Map<Class<?>, ReferenceHolder<ReferencedObject>> snapshot() {
        // Only the map is copied: the holders are the live ones, so registrations made later still
        // show in them.
        return new HashMap<Class<?>, ReferenceHolder<ReferencedObject>>(holders);
    }
}
