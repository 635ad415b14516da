/*
 * Loads a named class without initializing it, through the loader that defined the given class; a
 * missing class stays a checked ClassNotFoundException.
 */
package com.fenvetra.ee.agent.util.reflect;

public final class ClassLookup {

    private ClassLookup() {
    }

    /** The class of that name as seen from the loader of {@code near}. */
    public static Class loadClass(Class near, String name) throws ClassNotFoundException {
        return ReflectionUtil.loadClass(name, false, near.getClassLoader());
    }
}
