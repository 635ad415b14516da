/*
 * Adds a fixed capacity check in front of put and putIfAbsent of SafeConcurrentMap.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.SafeConcurrentMap;

/** A concurrent map of at most {@code capacity} entries; a new key past the bound is not stored. */
public class BoundedConcurrentMap<K, V> extends SafeConcurrentMap<K, V> {

    private final int capacity;

    public BoundedConcurrentMap(int capacity, String category, String name, Object owner) {
        this.capacity = capacity;
    }

    @Override
    public V put(K key, V value) {
        // A key already present is replaced even at the bound, since that does not grow the map; a
        // refused new key returns null.
        return size() < capacity || containsKey(key) ? super.put(key, value) : null;
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return size() < capacity || containsKey(key) ? super.putIfAbsent(key, value) : null;
    }
}
