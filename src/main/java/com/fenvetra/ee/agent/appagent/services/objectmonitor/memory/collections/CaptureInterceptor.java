/*
 * Each instance takes its own id from the interceptor registry when it is built. intercept
 * captures only at depth 1 and with a target object, so static calls with a null target and nested
 * calls are skipped. No begin state is returned.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Base of the interceptors of the collection monitoring: each hands the object of the outermost intercepted call on
 * the thread (not those of a constructor chain) to {@link #capture}.
 */
abstract class CaptureInterceptor extends AbstractInterceptor {

    private final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected Object intercept(Object target, String className, String methodName, Object[] args, int callStackDepth) {
        if (callStackDepth == 1 && target != null) {
            capture(target, className);
        }
        return null;
    }

    abstract void capture(Object target, String className);
}
