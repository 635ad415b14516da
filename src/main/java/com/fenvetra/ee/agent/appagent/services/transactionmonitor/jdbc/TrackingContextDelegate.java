/*
 * A NamedExitCallCollector over a thread-local store of statement caches, differing only in that
 * it always reports itself active.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;

/**
 * The delegate of the tracking mode: statements are tracked even outside a monitored transaction.
 */
public class TrackingContextDelegate extends NamedExitCallCollector
{
    public TrackingContextDelegate(ThreadLocalStore<JdbcStatementCache> holder)
    {
        super(holder);
    }

    /**
     * Always true, so statement tracking never waits for a transaction to be active.
     */
    @Override
    public boolean isActive()
    {
        return true;
    }
}
