/*
 * Exposes one limit through three checks, and the default methods only rename them: allowSnapshot
 * takes a permit through tryAcquire, isSuspended is isSaturated, and allowsFullDetail is the
 * negation of isOverloaded at the given time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A limit on how much detail the agent collects: a permit is taken for each snapshot, and detail is cut down while
 * the limit is reached.
 */
public interface AgentSettings {

    boolean tryAcquire(long currentTimeMillis);

    boolean isSaturated();

    boolean isOverloaded(long currentTimeMillis);

    default boolean allowSnapshot(long currentTimeMillis) {
        return tryAcquire(currentTimeMillis);
    }

    default boolean isSuspended() {
        return isSaturated();
    }

    default boolean allowsFullDetail(long currentTimeMillis) {
        return !isOverloaded(currentTimeMillis);
    }
}
