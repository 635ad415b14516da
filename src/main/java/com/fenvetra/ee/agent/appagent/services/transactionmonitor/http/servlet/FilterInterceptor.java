/*
 * Reuses the servlet transaction interceptor unchanged for filter methods. What it adds is a
 * class-level interceptor id, set by getNextId when the class initializes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound to a servlet filter's filter method, whose first two arguments are the request and the response: the
 * request's transaction starts there as it does at a servlet.
 */
public class FilterInterceptor extends ServletTransactionInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
