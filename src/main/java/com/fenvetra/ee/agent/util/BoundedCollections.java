/*
 * Static factory whose collection is built from the capacity alone; the private constructor keeps
 * the class from being instantiated.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedCollection;

public final class BoundedCollections {

    private BoundedCollections() {
    }

    /** A concurrent collection of at most {@code capacity} elements. */
    public static <E> BoundedCollection<E> create(int capacity, String category, String name, Object owner) {
        return new BoundedCollection<E>(capacity);
    }
}
