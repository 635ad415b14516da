/*
 * Bounds the size of an IdentityMap by checking, before each put and putIfAbsent, whether the
 * entry fits. A put that fits goes to the superclass unchanged. One that does not fit stores
 * nothing, passes the value to the listener's logDebug and returns null.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.agent.util.IdentityMap;

import java.util.EnumSet;

/**
 * A cache built by {@link com.fenvetra.ee.agent.util.CacheBuilder}: at most {@code maxSize} entries (no
 * bound when 0); a value that does not fit is dropped and handed to the listener, if any.
 */
public class ReferenceCache<K, V> extends IdentityMap<K, V> {

    private final int maxSize;
    private final ObjectListener listener;

    public ReferenceCache(EnumSet<Option> options, ReferenceType keyType, int maxSize, ObjectListener listener) {
        super(options, keyType);
        this.maxSize = maxSize;
        this.listener = listener;
    }

    private boolean fits(K key) {
        // A key already present always fits, because replacing its value does not grow the map.
        // With maxSize 2 and keys x and y held, put(x, v) replaces the value and put(z, v) is
        // refused.
        if (maxSize <= 0 || size() < maxSize || containsKey(key)) {
            return true;
        }
        return false;
    }

    private V drop(V value) {
        if (listener != null) {
            listener.logDebug(value);
        }
        // Returning null makes a refused put look to the caller like a put of a new key.
        return null;
    }

    public V put(K key, V value) {
        return fits(key) ? super.put(key, value) : drop(value);
    }

    public V putIfAbsent(K key, V value) {
        return fits(key) ? super.putIfAbsent(key, value) : drop(value);
    }
}
