package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Bound to the application server's start methods while the node's name is still being worked out.
 */
class EntryInterceptor extends ExitInterceptor {

    private static final int id = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return id;
    }
}
