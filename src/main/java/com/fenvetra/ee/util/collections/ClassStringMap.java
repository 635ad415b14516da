package com.fenvetra.ee.util.collections;

import java.util.concurrent.ConcurrentHashMap;

/** A concurrent map, mostly keyed by classes or class loaders, of what the agent learnt about them. */
public class ClassStringMap<K, V> extends ConcurrentHashMap<K, V> {

    public ClassStringMap() {
    }

    public ClassStringMap(int initialCapacity) {
        super(initialCapacity);
    }
}
