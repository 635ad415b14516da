/*
 * Turns classes and class-name strings into the name forms the agent reports, and finds the class
 * loader behind an object or class; every method is static and stands alone, and the aliases only
 * forward.
 */
package com.fenvetra.ee.util.reflect;

/** Class names in the forms the agent reports them in. */
public final class ClassNameUtil {

    private ClassNameUtil() {
    }

    public static String getClassName(Class<?> c) {
        return c == null ? null : c.getName();
    }

    public static String getName(Class<?> c) {
        return getClassName(c);
    }

    /** The name without its package, e.g. {@code Outer$Inner}. */
    public static String getShortName(Class<?> c) {
        // lastIndexOf gives -1 for a class in no package, so the substring then starts at 0 and
        // keeps the whole name; java.util.Map$Entry gives Map$Entry.
        String name = c.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String getSimpleName(Class<?> c) {
        return c.getSimpleName();
    }

    /** The name as source code writes it: arrays as {@code int[]}, nested classes with a dot. */
    public static String getTypeString(Class<?> c) {
        return c.isArray() ? getTypeString(c.getComponentType()) + "[]" : c.getName().replace('$', '.');
    }

    public static boolean isArrayClass(Class<?> c) {
        return c.isArray();
    }

    /** A binary or internal class name ({@code a/b/C}) as a binary name ({@code a.b.C}). */
    public static String normalize(String className) {
        return className == null ? null : className.replace('/', '.');
    }

    /** The name given, or where that is null the name of the target's class. */
    public static String resolveClassName(Object target, String className) {
        return className != null ? className : target == null ? null : target.getClass().getName();
    }

    /** A new instance, made with its no-arg constructor, of the class of that name as the loader sees it. */
    public static Object createInstance(ClassLoader loader, Class<?> type) {
        try {
            // Looks the name up through the given loader, with initialization, so the result can
            // belong to a different Class than type; any failure becomes an IllegalStateException
            // naming the class.
            return Class.forName(type.getName(), true, loader).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    public static ClassLoader getClassLoader(Object o) {
        // A Class argument gives its own loader, and anything else gives its class's loader; a
        // null o throws NullPointerException.
        return (o instanceof Class ? (Class<?>) o : o.getClass()).getClassLoader();
    }

    public static ClassLoader classLoaderOf(Object o) {
        return getClassLoader(o);
    }
}
