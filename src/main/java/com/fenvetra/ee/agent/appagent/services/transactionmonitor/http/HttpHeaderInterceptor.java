/*
 * Runs the servlet transaction interceptor unchanged under a class of its own; the only member it
 * adds is the interceptor id below.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;

/**
 * Registered by name for the bindings that name it: the servlet transaction interceptor under that name.
 */
public class HttpHeaderInterceptor extends ServletTransactionInterceptor {

    /**
     * Assigned once, when the class initializes, by the registry's getNextId; every instance of
     * this class reports that same id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
