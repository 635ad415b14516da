/*
 * Thin forwards to ClassNameUtil, so the class-name rules live in one place.
 */
package com.fenvetra.ee.util.reflect;

public final class ClassUtil {

    private ClassUtil() {
    }

    public static String getClassName(Class<?> c) {
        return ClassNameUtil.getClassName(c);
    }

    /** The name without its package, as log lines show a class. */
    public static String getDisplayName(Class<?> c) {
        return ClassNameUtil.getShortName(c);
    }
}
