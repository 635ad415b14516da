package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The result sets a thread is reading, each with the record of its iteration.
 */
class ThreadExitState
{
    private final Map<Object, CallRecord> records = new IdentityHashMap<Object, CallRecord>();

    void beginExit(Object resultSet, String exitPointName, String methodName)
    {
        records.put(resultSet, new CallRecord(methodName, exitPointName, null));
    }

    void beginExitCall(Object resultSet, SnapshotExitCall exitCall)
    {
        records.put(resultSet, new CallRecord(exitCall.getDetailString(), exitCall.getToComponentId(), exitCall));
    }

    CallRecord findRecord(Object resultSet)
    {
        return records.get(resultSet);
    }

    /** Ends the iteration of a result set, whether it failed or ran out of rows. */
    void setFlag(Object resultSet, boolean failed)
    {
        records.remove(resultSet);
    }
}
