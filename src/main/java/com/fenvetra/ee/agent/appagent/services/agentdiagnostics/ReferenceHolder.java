package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The live objects of one class; an object no longer referenced elsewhere drops out.
 */
public class ReferenceHolder<T> {

    /**
     * Weak keys let the tracked objects be collected, and the synchronized wrapper serializes adds
     * from different threads.
     */
    private final Map<T, Boolean> references = Collections.synchronizedMap(new WeakHashMap<T, Boolean>());

    public void add(T object) {
        references.put(object, Boolean.TRUE);
    }

    /**
     * @return a copy of the live objects, as the keys
     */
    public Map<T, Boolean> references() {
        // Copying iterates the map, so it runs under the wrapper's lock; the copy is weak too, so
        // it keeps no object alive.
        synchronized (references) {
            return new WeakHashMap<T, Boolean>(references);
        }
    }
}
