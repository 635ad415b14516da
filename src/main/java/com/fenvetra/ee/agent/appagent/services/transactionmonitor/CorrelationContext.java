/*
 * Reads what an incoming request carried from its caller; the default methods derive the
 * correlation-off test, the source transaction id and aliases for the caller chain from the
 * abstract accessors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.List;

/**
 * What a calling tier passed on with a request: the chain of tiers the request came through and its flags.
 */
public interface CorrelationContext {

    List<CallerChainEntry> getComponents();

    void setExitCalls(List<CallerChainEntry> exitCalls);

    boolean isFlagged();

    boolean isSampled();

    String getRequestGuid();

    /** The tiers the request passed through before, as the calling tier described them. */
    String getComponentPath();

    String getDisplayName();

    String getDetailString();

    BusinessTransaction2 getTransactionInfo();

    /** The marker context, which carries no caller chain, turns correlation off. */
    default boolean isCorrelationDisabled() {
        // A null chain, not an empty one, turns correlation off; an empty list still counts as
        // enabled.
        return getComponents() == null;
    }

    /** The id of the business transaction of the calling tier, or 0 when it is not known. */
    default long getSourceId() {
        BusinessTransaction2 transaction = getTransactionInfo();
        return transaction == null ? 0L : transaction.getId();
    }

    /**
     * getCallerChain and setCallerChain are aliases of getComponents and setExitCalls.
     */
    default List<CallerChainEntry> getCallerChain() {
        return getComponents();
    }

    default void setCallerChain(List<CallerChainEntry> callerChain) {
        setExitCalls(callerChain);
    }
}
