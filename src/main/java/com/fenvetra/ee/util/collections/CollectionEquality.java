/*
 * Null-safe equality helpers. Every method except the Object[] overload leads to
 * Objects.deepEquals, which compares arrays by content, nested and primitive arrays included.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;
import java.util.Objects;

/** Null-safe equality of values, collections, maps and arrays (arrays element by element). */
public final class CollectionEquality {

    private CollectionEquality() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }

    /**
     * The compiler picks this overload when both arguments are typed Object[]. Arrays.equals
     * compares elements with equals, so arrays nested inside are compared by reference, unlike the
     * deepEquals path.
     */
    public static boolean areEqual(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean listsEqual(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean mapsEqual(Object a, Object b) {
        return areEqual(a, b);
    }
}
