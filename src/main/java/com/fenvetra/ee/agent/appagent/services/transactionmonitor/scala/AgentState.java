/*
 * Marker objects and a check shared by the interceptors of this package; monitoring counts as off
 * when there is no agent context or the context reports itself disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;

/** Whether the interceptors of this package are to leave a call alone because monitoring is off. */
final class AgentState {
    /** The state an interceptor returns for a call it left alone. */
    static final Object SKIP = new Object();
    /** The state an interceptor returns for a call made outside any transaction. */
    static final Object NOT_TRACKED = new Object();

    private AgentState() {
    }

    /**
     * A missing context counts as disabled, so interceptors running before one exists skip the
     * call.
     */
    static boolean isDisabled() {
        AgentContext context = AgentContext.getInstance();
        return context == null || context.isDisabled();
    }

    static boolean shouldSkip() {
        return isDisabled();
    }
}
