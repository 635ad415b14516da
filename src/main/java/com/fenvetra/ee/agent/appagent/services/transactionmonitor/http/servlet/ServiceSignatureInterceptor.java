/*
 * Applies the servlet transaction interceptor as it is to the service methods it binds to. Its one
 * addition is a per-class interceptor id from getNextId.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound to the service method of the classes that implement a servlet-style service interface: the request's
 * transaction starts there as it does at a servlet.
 */
public class ServiceSignatureInterceptor extends ServletTransactionInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
