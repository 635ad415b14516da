/*
 * A ConcurrentHashMap under another name. Like ConcurrentHashMap, it rejects null keys and values
 * with NullPointerException, and the copy constructor copies the given map's entries at the time
 * of the call.
 */
package com.fenvetra.ee.util.collections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A map safe for concurrent use. */
public class MapWrapper<K, V> extends ConcurrentHashMap<K, V> {

    public MapWrapper() {
    }

    public MapWrapper(Map<? extends K, ? extends V> map) {
        super(map);
    }
}
