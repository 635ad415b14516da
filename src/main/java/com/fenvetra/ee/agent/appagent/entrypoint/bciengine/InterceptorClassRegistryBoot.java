/*
 * Maps a name to an interceptor class in a concurrent map, so binding and lookup take no lock.
 * Binding a name again replaces its class, and an unbound name yields null.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Boot-side table of interceptor classes by name, so that the engine can create an interceptor
 * named by a binding.
 */
public class InterceptorClassRegistryBoot {

    private static final ConcurrentMap<String, Class<?>> classes = new ConcurrentHashMap<String, Class<?>>();

    public static void bindClass(String name, Class<?> interceptorClass) {
        classes.put(name, interceptorClass);
    }

    public static Class<?> getBoundClass(String name) {
        return classes.get(name);
    }
}
