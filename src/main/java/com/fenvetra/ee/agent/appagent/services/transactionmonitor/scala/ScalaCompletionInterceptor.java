/*
 * A response-recording interceptor with its own id, drawn once from the fast interceptor registry
 * when the class initializes and shared by all instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound to the method at which a Scala server completes a request: records the status code of its response.
 */
public class ScalaCompletionInterceptor extends ResponseRecordInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
