/*
 * Wraps the map passed in, not a copy, and checks only put against the bound; reads, removals and
 * entrySet go straight through to it.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.CountingMap;
import com.fenvetra.ee.util.collections.bounded.EvictionPolicy;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/** Bounds a concurrent map at {@code capacity} entries: a new key past the bound is not stored. */
public class BoundedSqlCache<K, V> extends AbstractMap<K, V> implements CountingMap {

    private final Map<K, V> map;
    private final int capacity;

    public BoundedSqlCache(Map<K, V> map, int capacity, EvictionPolicy policy, String category, String name) {
        this.map = map;
        this.capacity = capacity;
    }

    @Override
    public V put(K key, V value) {
        // Existing keys are replaced even at the bound; AbstractMap.putAll goes through this put,
        // so it keeps the bound too.
        return map.size() < capacity || map.containsKey(key) ? map.put(key, value) : null;
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    /**
     * containsKey is not overridden, so AbstractMap answers it by scanning this entry set.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    public int getLiveCount() {
        return map.size();
    }
}
