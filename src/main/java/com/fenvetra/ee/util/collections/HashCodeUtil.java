/*
 * Both methods return Arrays.hashCode of the values, so hash(a, b) is 31 * (31 + h(a)) + h(b),
 * with h(null) = 0; a null array gives 0.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;

/** Hash codes combined from several values, null-safe. */
public final class HashCodeUtil {

    private HashCodeUtil() {
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    public static int hashArray(Object[] values) {
        return Arrays.hashCode(values);
    }
}
