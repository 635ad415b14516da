/*
 * Adds no behaviour. Each constructor passes its arguments straight to the matching
 * ConcurrentReferenceHashMap constructor, so the defaults are the same: capacity 16, strong keys
 * and equals-based comparison when nothing is given.
 */
package com.fenvetra.ee.util.collections;

import java.util.EnumSet;

/** A {@link ConcurrentReferenceHashMap}, mostly keyed by classes or class loaders. */
public class ClassStringMap<K, V> extends ConcurrentReferenceHashMap<K, V> {

    public ClassStringMap() {
    }

    public ClassStringMap(int initialCapacity) {
        super(initialCapacity);
    }

    public ClassStringMap(Option option) {
        super(option);
    }

    public ClassStringMap(EnumSet<Option> options) {
        super(options);
    }

    public ClassStringMap(ReferenceType keyType, ReferenceType valueType) {
        super(keyType, valueType);
    }

    public ClassStringMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType) {
        super(initialCapacity, keyType, valueType);
    }

    public ClassStringMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType, EnumSet<Option> options) {
        super(initialCapacity, keyType, valueType, options);
    }
}
