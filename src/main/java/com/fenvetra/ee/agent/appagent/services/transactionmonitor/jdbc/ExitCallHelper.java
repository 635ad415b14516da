/*
 * Builds an exit call's detail from a ContextInfo: a label line, then one line per distinct SQL
 * text giving its count. It also copies the dropped count onto the exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Map;

/**
 * Writes the batch a statement collected into the detail of its exit call.
 */
public final class ExitCallHelper
{
    private ExitCallHelper() {
    }

    /** Appends one line per SQL text with the number of times it was added to the batch. */
    static void appendSqlMap(Map<String, BatchEntry> sqlMap, StringBuilder detail)
    {
        for (Map.Entry<String, BatchEntry> entry : sqlMap.entrySet()) {
            // For example, entries A with 2 and B with 1 give A, separator, 2, newline, then B,
            // separator, 1, newline; the separator and the newline come from JdbcConstants.
            detail.append(entry.getKey()).append(JdbcConstants.separator).append(entry.getValue().getCount())
                    .append(JdbcConstants.newline);
        }
    }

    /** An exit call the call graph holds is kept when the snapshot is sent. */
    public static void markCaptured(SnapshotExitCall exitCall, boolean captured)
    {
        // The flag is written directly to the exit call's valid field.
        exitCall.setValid(captured);
    }

    static void fillFromState(SnapshotExitCall exitCall, ContextInfo state)
    {
        StringBuilder detail = new StringBuilder(JdbcConstants.label).append(JdbcConstants.newline);
        appendSqlMap(state.getSqlMap(), detail);
        // The new detail replaces whatever detail the exit call held before.
        exitCall.setDetailString(detail.toString());
        exitCall.setQueryDroppedCount(state.getDroppedCount());
    }
}
