/*
 * Creates the map from result sets to their CallRecords, sized by JdbcCallTracker.capacity through
 * CacheMapUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.CacheMapUtil;

import java.util.Map;

/** Makes the map of the result sets a thread is reading to their records. */
class CallMapFactory
{
    private CallMapFactory() {
    }

    static Map<Object, CallRecord> create() {
        return CacheMapUtil.create(JdbcCallTracker.capacity);
    }
}
