/*
 * Differs from the JAX-RS transaction interceptor only in its request info type and in an
 * interceptor id of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/** Starts a web service transaction at a call of a JAX-RS resource that a proxy stands for. */
public class JaxRsServletInterceptor extends JaxRsTransactionInterceptor {
    /**
     * Drawn once when the class initializes, so every instance returns the same id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected JaxrsRequestInfo createRequestInfo() {
        return new JaxrsProxyRequestInfo();
    }
}
