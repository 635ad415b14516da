/*
 * Backs a proxy of Instrumentation: each call on the proxy is made reflectively on the one host
 * instance, so clones share it. Any failure is logged under the given logger before it reaches the
 * caller.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands the clones' calls on to the host agent's instrumentation, logging those that fail.
 */
class InstrumentationHandler implements InvocationHandler {

    private final Instrumentation instrumentation;
    private final Logger logger;

    InstrumentationHandler(Instrumentation instrumentation, Logger logger) {
        this.instrumentation = instrumentation;
        this.logger = logger;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(instrumentation, args);
        } catch (InvocationTargetException e) {
            // Reflection wraps the target's own exception, so it is unwrapped, logged and
            // rethrown. Callers of the proxy then see the original exception type, not
            // InvocationTargetException.
            logger.error(e.getCause().toString(), e.getCause());
            throw e.getCause();
        }
    }
}
