/*
 * Adds nothing and behaves exactly as ConcurrentKeyedMap.
 */
package com.fenvetra.ee.util.javaspecific;

public class SafeConcurrentMap<K, V> extends ConcurrentKeyedMap<K, V> {
}
