/*
 * Runs as a periodic task over one JdbcStatementCache, touching its SQL, bind-value and state maps
 * in turn. Nothing is read or changed beyond what the size calls do.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

/**
 * The periodic task of a bounded statement cache: drops the entries of statements the application no longer holds.
 */
class StatementCacheEvictor implements Runnable
{
    /**
     * Fixed at construction; every run works on the same cache's three maps.
     */
    private final JdbcStatementCache cache;

    StatementCacheEvictor(JdbcStatementCache cache)
    {
        this.cache = cache;
    }

    public void run()
    {
        // sizing a reference map expunges the entries whose keys were collected
        for (Map map : new Map[] { JdbcStatementCache.getSqlMap(cache), JdbcStatementCache.getBindValuesMap(cache),
                JdbcStatementCache.getStateMap(cache) }) {
            map.size();
        }
    }
}
