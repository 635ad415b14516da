package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Bound to the application server's start methods while the node's name is still being worked out.
 */
class ExitInterceptor extends AbstractInterceptor {

    private static final int id = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return id;
    }

    public String getDescription() {
        return "Application server start (node naming)";
    }
}
