/*
 * Fills a name-keyed map from ServiceLoader. The map is empty until load runs, and get returns
 * null for unknown names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/** The POJO types known locally, by name; they are the {@link CustomPojoType} services on the agent's class path. */
public class CustomPojoTypeRegistry {
    private final Map<String, CustomPojoType> types = new ConcurrentHashMap<String, CustomPojoType>();

    /**
     * Each call adds or replaces entries. If two services share a name, the one iterated later
     * wins. A null name throws NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    public void load() {
        for (CustomPojoType type : ServiceLoader.load(CustomPojoType.class, CustomPojoType.class.getClassLoader())) {
            types.put(type.getName(), type);
        }
    }

    public Collection<CustomPojoType> getAll() {
        // Returns a copy, so callers cannot change the map. The order is not fixed.
        return new ArrayList<CustomPojoType>(types.values());
    }

    /** The type of that name, or null when none is known. */
    public CustomPojoType get(String name) {
        return types.get(name);
    }
}
