/*
 * Builds log strings for values whose own toString is unhelpful: arrays of any element type, and
 * collections cut off after a given count. Object arrays go through Arrays.deepToString, primitive
 * arrays through reflection, and anything else through String.valueOf; format(Object) sends every
 * value down this path.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/** String forms of arrays (of any element type) and collections for the log. */
public final class CollectionFormatter {

    private CollectionFormatter() {
    }

    /** The array's elements as {@code [a, b]}, primitive arrays included; other values as themselves. */
    public static String arrayToString(Object array) {
        if (array instanceof Object[]) {
            // deepToString also expands nested arrays, so new Object[]{1, new int[]{2, 3}} gives
            // "[1, [2, 3]]".
            return Arrays.deepToString((Object[]) array);
        }
        // Only primitive arrays reach this branch; Array.get boxes each element, so new int[]{1,
        // 2} gives "[1, 2]".
        if (array != null && array.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
                sb.append(i > 0 ? ", " : "").append(java.lang.reflect.Array.get(array, i));
            }
            return sb.append(']').toString();
        }
        // A null value gives "null".
        return String.valueOf(array);
    }

    /**
     * The compiler picks this overload for a boolean[] argument; its output has the same form as
     * the reflective path.
     */
    public static String arrayToString(boolean[] array) {
        return Arrays.toString(array);
    }

    public static String format(Object value) {
        return arrayToString(value);
    }

    /** The first {@code maxItems} elements, then {@code ...} where there are more. */
    public static String format(Collection<?> items, int maxItems) {
        StringBuilder sb = new StringBuilder("[");
        int n = 0;
        // n counts the elements written, and the cut is checked before the next element is taken.
        // Exactly maxItems elements print with no ellipsis, and a negative maxItems never cuts.
        // With maxItems 2, [a, b, c] gives "[a, b, ...]".
        for (Iterator<?> it = items.iterator(); it.hasNext(); n++) {
            if (n == maxItems) {
                sb.append(", ...");
                break;
            }
            sb.append(n > 0 ? ", " : "").append(it.next());
        }
        return sb.append(']').toString();
    }

    public static long[] toLongArray(Set<Long> values) {
        long[] result = new long[values.size()];
        int i = 0;
        // The array follows the set's iteration order; a null element throws NullPointerException
        // when it is unboxed.
        for (Long v : values) {
            result[i++] = v;
        }
        return result;
    }
}
