/*
 * Uses the tracking of NamedExitCallCollector unchanged, with a new per-thread cache store unless
 * one is passed in, and always selects itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;

/**
 * The delegate of the default mode: statements are tracked only while a transaction is being monitored.
 */
public class DefaultContextDelegate extends NamedExitCallCollector
{
    public DefaultContextDelegate()
    {
        // Callers that must share caches with another delegate pass the store to the other
        // constructor.
        this(new ThreadLocalStore<JdbcStatementCache>());
    }

    public DefaultContextDelegate(ThreadLocalStore<JdbcStatementCache> holder)
    {
        super(holder);
    }

    @Override
    public ContextDelegate selectDelegate()
    {
        return this;
    }
}
