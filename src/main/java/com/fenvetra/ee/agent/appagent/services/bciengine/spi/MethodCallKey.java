/*
 * A call key whose identity is its key string: equal strings give equal keys and equal hashes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A tracked call by its method key.
 */
public class MethodCallKey implements CallKey {

    private final String key;

    /**
     * The key must not be null, because equals and hashCode dereference it.
     */
    public MethodCallKey(String key) {
        this.key = key;
    }

    public boolean equals(Object o) {
        return o instanceof MethodCallKey && key.equals(((MethodCallKey) o).key);
    }

    public int hashCode() {
        return key.hashCode();
    }

    public String toString() {
        return key;
    }
}
