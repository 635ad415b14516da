package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ClearableMap;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    /** Drops the entries of a map its owner is done with. */
    public static void dispose(ClearableMap<?, ?> map) {
        if (map != null) {
            map.clear();
        }
    }
}
