/*
 * Interceptor whose only behaviour here is a fixed description; EntryInterceptor extends it
 * without changes.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Bound to the application server's start methods while the node's name is still being worked out.
 */
class ExitInterceptor extends AbstractInterceptor {

    /**
     * Fixed text returned as this interceptor's description.
     */
    public String getDescription() {
        return "Application server start (node naming)";
    }
}
