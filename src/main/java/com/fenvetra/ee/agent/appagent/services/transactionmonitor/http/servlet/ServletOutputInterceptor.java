/*
 * Gives the servlet transaction interceptor its own interceptor id, taken once from the registry's
 * counter when the class initializes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Registered by name for the bindings that name it: the servlet transaction interceptor under that name.
 */
public class ServletOutputInterceptor extends ServletTransactionInterceptor {

    /**
     * Taken once per class load, so every instance reports the same id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
