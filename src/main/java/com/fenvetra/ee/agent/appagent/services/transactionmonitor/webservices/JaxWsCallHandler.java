/*
 * Builds a ReflectedMethodInfo from the invoked target and the first java.lang.reflect.Method
 * found among the arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import java.lang.reflect.Method;

/** Reads the names of a JAX-WS service call from the invoked object and the method it dispatches to. */
public class JaxWsCallHandler implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        Object method = null;
        // The loop stops at the first Method it finds. When params is null or holds no Method,
        // method stays null and is passed on as null.
        for (int i = 0; params != null && i < params.length && method == null; i++) {
            if (params[i] instanceof Method) {
                method = params[i];
            }
        }
        return new ReflectedMethodInfo(target, method);
    }
}
