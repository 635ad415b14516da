/*
 * A servlet transaction interceptor with its own identity: the id is drawn once, when the class
 * initializes, from the fast interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;

/**
 * Bound to the methods at which a Scala server takes a request on: the request's transaction starts there as it does
 * at a servlet.
 */
public class ScalaAsyncInterceptor extends ServletTransactionInterceptor {

    /**
     * Static, so every instance reports the same id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
