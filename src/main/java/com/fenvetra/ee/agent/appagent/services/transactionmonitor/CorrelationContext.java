package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.List;

/**
 * What a calling tier passed on with a request: the chain of tiers the request came through and its flags.
 */
public interface CorrelationContext {

    List<CallerChainEntry> getComponents();

    void setExitCalls(List<CallerChainEntry> exitCalls);

    boolean isFlagged();

    default List<CallerChainEntry> getCallerChain() {
        return getComponents();
    }

    default void setCallerChain(List<CallerChainEntry> callerChain) {
        setExitCalls(callerChain);
    }
}
