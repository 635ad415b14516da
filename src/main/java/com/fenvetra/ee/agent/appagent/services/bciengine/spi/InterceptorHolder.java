/*
 * Wraps one Interceptor as it is stored in an InterceptionConfig slot. The reference is final and
 * set once, in the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.Interceptor;

/** An interceptor bound at an interception slot. */
public class InterceptorHolder {

    private final Interceptor interceptor;

    public InterceptorHolder(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    public Interceptor getInterceptor() {
        return interceptor;
    }
}
