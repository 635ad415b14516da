/*
 * Uses the servlet error interceptor's handling of response status unchanged; what it adds is a
 * class-level interceptor id, taken once from the registry's getNextId when the class initializes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.HttpErrorInterceptor;

/**
 * Registered by name for the bindings that name it: the servlet error interceptor, which reports the error status
 * a response is given.
 */
public class HttpResponseInterceptor extends HttpErrorInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
