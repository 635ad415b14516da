/*
 * A subclass of the servlet ForwardNamingInterceptor that adds only its own interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ForwardNamingInterceptor;

/**
 * Registered by name for the bindings that name it: the forward interceptor of the servlet monitor.
 */
public class HttpForwardInterceptor extends ForwardNamingInterceptor {

    /**
     * Taken once from the registry when the class initializes, so all instances share it.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
