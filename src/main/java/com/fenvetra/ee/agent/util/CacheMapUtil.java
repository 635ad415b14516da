/*
 * Hands out plain HashMaps typed as ClearableMap, and clears them after a null check.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ClearableMap;

import java.util.HashMap;

/** Makes the per-transaction maps whose entries are dropped when the transaction is done with them. */
public final class CacheMapUtil {

    /**
     * Adds nothing to HashMap but the ClearableMap type, so it is not synchronized.
     */
    private static final class CacheMap<K, V> extends HashMap<K, V> implements ClearableMap<K, V> {
        private static final long serialVersionUID = 1L;

        CacheMap(int initialCapacity) {
            super(initialCapacity);
        }
    }

    private CacheMapUtil() {
    }

    public static <K, V> ClearableMap<K, V> create(int initialCapacity) {
        return new CacheMap<K, V>(initialCapacity);
    }

    public static void clear(ClearableMap<?, ?> map) {
        // A null map is ignored.
        if (map != null) {
            map.clear();
        }
    }
}
