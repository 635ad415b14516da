/*
 * Registrations go into a concurrent map keyed by the given name, so a second register under the
 * same name replaces the first, and the map rejects a null name or interceptor with
 * NullPointerException.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interceptor instances the services register, by the name of their class.
 */
public class InterceptorClassRegistry {

    private static final Map<String, Object> interceptors = new ConcurrentHashMap<String, Object>();

    public static void register(String className, Object interceptor) {
        interceptors.put(className, interceptor);
    }

    /**
     * @return the class of each registered interceptor, by the name it was registered under
     */
    public static Map<String, Class<?>> getInterceptorClasses() {
        // Builds a new map on each call from whatever the concurrent map holds during iteration;
        // its order is that map's iteration order, not the order of registration.
        Map<String, Class<?>> classes = new LinkedHashMap<String, Class<?>>();
        for (Map.Entry<String, Object> e : interceptors.entrySet()) {
            classes.put(e.getKey(), e.getValue().getClass());
        }
        return classes;
    }
}
