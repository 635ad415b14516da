/*
 * Adds a check of the POJO instrumentation state in front of each entry match of the servlet
 * transaction interceptor, along with its own interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoInstrumentationState;

/**
 * Bound, through a POJO match rule, to the servlet service method of the classes the POJO instrumentation finds:
 * while that instrumentation is on, the request's transaction starts there as it does at a servlet.
 */
public class PojoServletInterceptor extends ServletTransactionInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * The state is read on every call, so switching POJO instrumentation off takes effect from the
     * next call without rebinding. While it is off, the base match is never consulted.
     */
    protected boolean isMatchingEntry(Object target, String targetClass, String method, Object[] methodArgs) {
        return PojoInstrumentationState.getInstance().isEnabled() && super.isMatchingEntry(target, targetClass, method, methodArgs);
    }
}
