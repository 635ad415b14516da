/*
 * Synchronized, so concurrent registrations cannot lose each other's names.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Adds configured classes to the collection classes that collection monitoring instruments when it starts.
 */
public final class CollectionClassRegistry {

    private CollectionClassRegistry() {
    }

    public static synchronized void register(Set<String> classNames) {
        // Existing names keep their order and duplicates drop out: {A, B} plus {B, C} gives {A, B,
        // C}.
        Set<String> all = new LinkedHashSet<String>(Arrays.asList(CollectionMemoryMonitor.collectionClassNames));
        all.addAll(classNames);
        // A new array replaces the old one rather than changing it in place.
        CollectionMemoryMonitor.collectionClassNames = all.toArray(new String[all.size()]);
    }
}
