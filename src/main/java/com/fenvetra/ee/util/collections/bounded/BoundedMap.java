/*
 * Bounds a ConcurrentKeyedMap with a size check before each put: a key already present may always
 * be replaced, but a new key is stored only while fewer than capacity entries are held. A refused
 * put returns null, just as a put of a new key does.
 */
package com.fenvetra.ee.util.collections.bounded;

import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

/** A concurrent map of at most {@code capacity} entries; a new key past the bound is not stored. */
public class BoundedMap<K, V> extends ConcurrentKeyedMap<K, V> {

    private volatile int capacity;

    public BoundedMap(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Lowering the capacity removes no entries; new keys are refused until the size drops below
     * it.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public V put(K key, V value) {
        return size() < capacity || containsKey(key) ? super.put(key, value) : null;
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return size() < capacity || containsKey(key) ? super.putIfAbsent(key, value) : null;
    }
}
