/*
 * Brings no logic of its own to the servlet transaction interceptor, only a separate class whose
 * interceptor id is assigned once by the registry's getNextId.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound to the filter chain's filter method (request, response): the request's transaction starts there as it does
 * at a servlet.
 */
public class FilterChainInterceptor extends ServletTransactionInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
