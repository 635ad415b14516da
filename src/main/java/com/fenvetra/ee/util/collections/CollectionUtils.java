/*
 * Static helpers for creating, copying, changing, hashing and printing collections, maps and
 * arrays. Only defaultIfEmpty, toList, copyOf, immutableCopy, count, size and mapHashCode check
 * for null; the rest pass null on to the JDK. Methods that return copies (toList, copyOf, keySet,
 * valuesOf) give modifiable collections detached from their source. asList and toUnmodifiable give
 * views, and the empty methods give fixed shared objects.
 */
package com.fenvetra.ee.util.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Null-safe collection helpers; the string forms read {@code [a, b]} and {@code {k=v, ...}}. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    // ---- creation

    /** The elements of the collection as an array of the empty one's type, or the empty one for no elements. */
    public static <E> E[] defaultIfEmpty(Collection<? extends E> elements, E[] empty) {
        if (elements == null || elements.isEmpty()) {
            return empty;
        }
        // Arrays.copyOf makes an array of the empty array's runtime component type at the needed
        // length, and toArray fills it in place. With a String[0] and three elements, the result
        // is a new String[3].
        return elements.toArray(Arrays.copyOf(empty, elements.size()));
    }

    public static <E> List<E> newList() {
        return new ArrayList<E>();
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> create(int initialCapacity) {
        return new HashMap<K, V>(initialCapacity);
    }

    public static <E> Set<E> newSet(E[] elements) {
        // Duplicates collapse into one element; a null array throws.
        return new HashSet<E>(Arrays.asList(elements));
    }

    public static <E> List<E> emptyList() {
        return Collections.emptyList();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }

    public static <E> List<E> asList(E[] elements) {
        // A fixed-size view backed by the array: writes go through to the array, and add or remove
        // throw.
        return Arrays.asList(elements);
    }

    /** A modifiable list of the elements (an empty one for null). */
    public static <E> List<E> toList(E[] elements) {
        // A copy, unlike asList, so it can grow and never writes back to the array.
        return elements == null ? new ArrayList<E>() : new ArrayList<E>(Arrays.asList(elements));
    }

    public static <E> Collection<E> synchronizedCollection(Collection<E> c) {
        return Collections.synchronizedCollection(c);
    }

    // ---- copies

    public static <K, V> Map<K, V> copyOf(Map<K, V> map) {
        // null gives a new empty map, so callers can treat a missing map as an empty one.
        return map == null ? new HashMap<K, V>() : new HashMap<K, V>(map);
    }

    public static <K, V> Map<K, V> immutableCopy(Map<K, V> map) {
        // Copies first, so later changes to the source map do not show through; toUnmodifiable, by
        // contrast, is a live read-only view.
        return Collections.unmodifiableMap(copyOf(map));
    }

    public static <K, V> Map<K, V> toUnmodifiable(Map<K, V> map) {
        return Collections.unmodifiableMap(map);
    }

    public static <K> Set<K> keySet(Map<K, ?> map) {
        return new HashSet<K>(map.keySet());
    }

    public static <V> Collection<V> values(Map<?, V> map) {
        return valuesOf(map);
    }

    public static <V> Collection<V> valuesOf(Map<?, V> map) {
        return new ArrayList<V>(map.values());
    }

    public static <T> T[] toArray(Collection<? extends T> c, T[] array) {
        return c.toArray(array);
    }

    public static <T> void copyToArray(Collection<? extends T> c, T[] array) {
        // Collection.toArray fills the given array only when it is large enough. When it is too
        // small, a new array is made and dropped here, leaving the given one untouched; when it is
        // larger, the slot after the last element is set to null.
        c.toArray(array);
    }

    public static <T> void copyToArray(T[] array, Collection<? extends T> c) {
        // Same as the other copyToArray, with the arguments swapped.
        c.toArray(array);
    }

    public static long[] toLongArray(List<Long> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            // A null element throws NullPointerException when it is unboxed.
            result[i] = list.get(i);
        }
        return result;
    }

    // ---- changes

    public static <E> boolean add(Collection<E> c, E element) {
        return c.add(element);
    }

    public static <E> boolean addAll(Collection<E> c, Collection<? extends E> elements) {
        return c.addAll(elements);
    }

    public static <E> boolean addAll(Collection<E> c, E[] elements) {
        return Collections.addAll(c, elements);
    }

    /** Copies the entries into the target, each value as its string form. */
    public static void putAll(Map<String, String> target, Map<String, ?> source) {
        for (Map.Entry<String, ?> e : source.entrySet()) {
            // A null value stays null rather than becoming the text "null"; other values go
            // through String.valueOf, so Integer 5 becomes "5". Keys already in the target are
            // overwritten.
            target.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
    }

    public static <E> E removeAt(List<E> list, int index) {
        // Takes an int, so it removes by position, not by value; an index out of range throws.
        return list.remove(index);
    }

    public static void compact(ArrayList<?> list) {
        list.trimToSize();
    }

    public static <E> void sort(List<E> list, java.util.Comparator<? super E> order) {
        Collections.sort(list, order);
    }

    public static int size(Collection<?> c) {
        return count(c);
    }

    public static int count(Collection<?> c) {
        // A null collection counts as 0.
        return c == null ? 0 : c.size();
    }

    // ---- equality and hashing

    public static int arrayHashCode(Object[] array) {
        return Arrays.hashCode(array);
    }

    public static boolean arraysEqual(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }

    public static int hashCodeOf(Collection<?> c) {
        // Uses the same formula as List.hashCode, so [a, b] gives 31 * (31 + h(a)) + h(b). For an
        // unordered collection the result follows its iteration order, and a null collection
        // throws.
        int hash = 1;
        for (Object o : c) {
            hash = 31 * hash + (o == null ? 0 : o.hashCode());
        }
        return hash;
    }

    public static int computeHash(Collection<?> c) {
        return hashCodeOf(c);
    }

    public static int mapHashCode(Map<?, ?> map) {
        // A null map gives 0.
        return map == null ? 0 : map.hashCode();
    }

    // ---- string forms

    public static String arrayToString(Object[] array) {
        return Arrays.toString(array);
    }

    public static String describe(Collection<?> c) {
        // A null collection gives "null", and so does format(Collection) below.
        return String.valueOf(c);
    }

    public static String format(Collection<?> c) {
        return String.valueOf(c);
    }

    public static String format(Object[] array) {
        return Arrays.toString(array);
    }

    public static String mapToString(Map<?, ?> map) {
        return String.valueOf(map);
    }

    /** The elements separated by commas. */
    public static String join(Object[] elements) {
        StringBuilder sb = new StringBuilder();
        // No spaces and no brackets: {1, 2, 3} gives "1,2,3". An empty array gives an empty
        // result, and a null element is written as null.
        for (Iterator<Object> it = Arrays.asList(elements).iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.toString();
    }
}
