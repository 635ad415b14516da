/*
 * Adds valueIterator to ConcurrentMap; ConcurrentKeyedMap returns a KeyIterator for it.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.ConcurrentMap;

/** A concurrent map that can walk its values. */
public interface MapAdapter<K, V> extends ConcurrentMap<K, V> {

    MapIterator valueIterator();
}
