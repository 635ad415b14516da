/*
 * Inherits all request handling from the servlet transaction interceptor. It contributes only its
 * own class and an interceptor id, taken once from getNextId at class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound to a request dispatcher's forward method (request, response): a request that reaches the forward without a
 * transaction gets one there, named from the forwarded request.
 */
public class ForwardNamingInterceptor extends ServletTransactionInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
