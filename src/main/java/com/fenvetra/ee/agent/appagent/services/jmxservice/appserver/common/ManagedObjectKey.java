/*
 * Serves as a hash key: two keys are equal when both name and configuration id are equal, with
 * null matching only null.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * Identifies a managed object by the name it reports under and the rule configuration that feeds it.
 */
public class ManagedObjectKey {

    private final String name;
    private final String configurationId;

    public ManagedObjectKey(String name, String configurationId) {
        this.name = name;
        this.configurationId = configurationId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ManagedObjectKey)) {
            return false;
        }
        ManagedObjectKey other = (ManagedObjectKey) o;
        return eq(name, other.name) && eq(configurationId, other.configurationId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals and null-safe. For example, name "a" (hash 97) with a null id
        // gives 31 * 97 + 0 = 3007.
        return 31 * (name == null ? 0 : name.hashCode()) + (configurationId == null ? 0 : configurationId.hashCode());
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
