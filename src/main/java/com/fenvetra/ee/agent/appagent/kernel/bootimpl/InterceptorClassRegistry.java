package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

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
}
