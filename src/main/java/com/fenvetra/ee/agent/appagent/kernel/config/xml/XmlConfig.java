/*
 * Holds two concurrent lookup tables: property key to the service that listens to it, and a set of
 * keys the agent handles itself.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which service listens to which property of the agent's configuration.
 */
public class XmlConfig {

    private final Map<String, String> serviceByKey = new ConcurrentHashMap<String, String>();

    private final Set<String> agentProperties = ConcurrentHashMap.<String>newKeySet();

    /**
     * Records that the service listens to the property.
     */
    public void recordListener(String service, String key) {
        // Keyed by property, so each key maps to one service: recordListener("a", "k") then
        // recordListener("b", "k") makes resolveKey("k") return "b".
        serviceByKey.put(key, service);
    }

    /**
     * Records a property the agent itself handles.
     */
    public void registerProperty(String key) {
        // A set, so adding the same key twice keeps one entry.
        agentProperties.add(key);
    }

    /**
     * @return the service that listens to the property, or null
     */
    public String resolveKey(String key) {
        // A null key throws NullPointerException, because ConcurrentHashMap accepts no null keys.
        return serviceByKey.get(key);
    }
}
