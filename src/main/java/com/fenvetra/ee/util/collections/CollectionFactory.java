/*
 * Thin static wrappers over Arrays and Collections: a string form of an array, an empty
 * collection, natural-order sorting and copying into an array.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionFactory {

    public static String arrayToString(Object[] array) {
        return Arrays.toString(array);
    }

    public static <E> Collection<E> emptyCollection() {
        // The shared immutable empty list; adding to the returned collection throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    public static <E extends Comparable<? super E>> void sort(List<E> list) {
        // A stable sort by natural order; a null element or elements that cannot be compared with
        // each other throw.
        Collections.sort(list);
    }

    public static <T> T[] toArray(Collection<? extends T> c, T[] array) {
        return c.toArray(array);
    }
}
