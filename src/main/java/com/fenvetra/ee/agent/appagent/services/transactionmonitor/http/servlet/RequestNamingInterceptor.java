/*
 * Uses the binding-name interceptor's naming unchanged. It adds only its own interceptor id,
 * assigned once by the registry's getNextId when the class initializes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServletBindingNameInterceptor;

/**
 * Bound to the naming classes: names the pending servlet transaction after the object the servlet rule's
 * binding configuration reads.
 */
public class RequestNamingInterceptor extends ServletBindingNameInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
