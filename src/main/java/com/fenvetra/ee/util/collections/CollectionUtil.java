/*
 * Small static helpers over collections and arrays, mostly single calls into the JDK; dispose is
 * the only one that accepts a null argument.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static <E> boolean addAll(Collection<E> c, Collection<? extends E> elements) {
        return c.addAll(elements);
    }

    public static boolean areEqual(Collection<?> a, Collection<?> b) {
        // Two nulls are equal and a single null is not; otherwise the collections' own equals
        // decides, so a List and a Set with the same elements are not equal.
        return a == null ? b == null : a.equals(b);
    }

    public static void fill(Object[] array, Object value) {
        // Every slot gets the same reference; an array whose component type cannot hold the value
        // throws ArrayStoreException.
        java.util.Arrays.fill(array, value);
    }

    public static String arrayToString(Object[] array) {
        return Arrays.toString(array);
    }

    public static <E> Set<E> createSet() {
        return new HashSet<E>();
    }

    /** Drops the map's entries. */
    public static void dispose(ClearableMap<?, ?> map) {
        if (map != null) {
            map.clear();
        }
    }

    public static void sort(int[] values) {
        Arrays.sort(values);
    }

    public static <T> T[] toArray(Collection<? extends T> c, T[] array) {
        return c.toArray(array);
    }
}
