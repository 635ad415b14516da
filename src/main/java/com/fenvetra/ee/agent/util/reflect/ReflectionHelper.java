/*
 * Forwards field reads and no-argument calls to ReflectionUtil, and reads a static field of a
 * class found by name through the current thread's context loader.
 */
package com.fenvetra.ee.agent.util.reflect;

public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    public static <T> T getFieldValue(Object target, String name) {
        return ReflectionUtil.getFieldValue(target, name);
    }

    public static <T> T invokeMethod(Object target, String name, boolean force) {
        return ReflectionUtil.invoke(target, name, force);
    }

    /** The static member {@code name} of the class named {@code className}. */
    public static <T> T getPropertyValue(String className, String name) {
        // The class is loaded uninitialized; the static read itself triggers initialization.
        return ReflectionUtil.getStaticFieldValue(className, Thread.currentThread().getContextClassLoader(), name);
    }
}
