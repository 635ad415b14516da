package com.fenvetra.ee.util.collections;

import java.util.Collection;

public final class CollectionHelper {

    private CollectionHelper() {
    }

    /** The elements of the collection in the given array, or in a new one of its type when it is too small. */
    public static <T> T[] toArray(Collection<? extends T> c, T[] a) {
        return c.toArray(a);
    }
}
