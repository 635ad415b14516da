/*
 * Bounds a LinkedHashMap kept in access order: after each insertion, removeEldestEntry evicts the
 * least recently used entry once the size exceeds capacity.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.EvictionPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most {@code capacity} entries (of SQL text and the like); a full cache lets go of its least
 * recently used entry. Not safe for concurrent use by itself.
 */
public class SqlCache<K, V> extends LinkedHashMap<K, V> {

    private final int capacity;

    public SqlCache(int capacity, EvictionPolicy policy, String category, String name) {
        // true selects access order, so even get reorders entries and needs the same locking as
        // put.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    public SqlCache(int capacity, String category, String name) {
        this(capacity, EvictionPolicy.DEFAULT, category, name);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With capacity 2, a third put evicts the eldest entry; capacity 0 removes each entry
        // right after its put.
        return size() > capacity;
    }
}
