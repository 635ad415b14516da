/*
 * A distinct subclass of RibbonHttpInterceptor, so this binding gets its own interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound by the HTTP exit service, and registered by name, to a three-argument method of a client class.
 * The call is tracked as an HTTP exit call named from the request it carries, as its base does.
 */
public class HttpEventInterceptor extends RibbonHttpInterceptor {

    /**
     * Taken once from the registry when the class initializes, so all instances share it.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
