/*
 * Collects a statement's batch. addSql counts each distinct SQL text and remembers the last one;
 * addSqlWithBinds also records the bound values as pairs numbered from 1. ExitCallHelper later
 * writes the SQL map into the exit call's detail and the dropped count into its query-dropped
 * count.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a statement collected before it ran its batch: each SQL text with its count, the values bound to it and how
 * many entries were dropped once the state overflowed.
 */
class ContextInfo
{
    private final boolean plainStatement;
    /**
     * LinkedHashMap keeps the order of first insertion, so the detail lists SQL texts in the order
     * they first appeared.
     */
    private final Map<String, BatchEntry> sqlMap = new LinkedHashMap<String, BatchEntry>();
    private final List<NameValuePair> bindVariables = new ArrayList<NameValuePair>();
    private String sqlText;
    private int batchCount;
    private int executionCount;
    private int droppedCount;
    private boolean overflowed;
    private boolean normalized;

    ContextInfo(boolean plainStatement)
    {
        this.plainStatement = plainStatement;
    }

    void addSql(String sql)
    {
        BatchEntry entry = sqlMap.get(sql);
        if (entry == null) {
            sqlMap.put(sql, new BatchEntry(1));
        } else {
            // For example, adding "A", "B", "A" leaves A with count 2 and B with count 1,
            // batchCount 3 and sqlText "A".
            entry.increment();
        }
        sqlText = sql;
        batchCount++;
    }

    void addSqlWithBinds(String sql, Object[] binds)
    {
        addSql(sql);
        for (int i = 0; i < binds.length; i++) {
            // Positions are strings counted from 1 and values go through String.valueOf, so a null
            // value becomes "null"; the values from every execution share one list.
            bindVariables.add(new NameValuePair(String.valueOf(i + 1), String.valueOf(binds[i])));
        }
        // Counts only executions that carry bind values; addSql on its own leaves this count
        // unchanged.
        executionCount++;
    }

    boolean hasMultipleStatements()
    {
        // Only a plain statement can batch different SQL texts, so this is always false for one
        // that is not plain.
        return plainStatement && sqlMap.size() > 1;
    }

    Map<String, BatchEntry> getSqlMap()
    {
        return sqlMap;
    }

    List<NameValuePair> getBindVariables()
    {
        return bindVariables;
    }

    String getSqlText()
    {
        return sqlText;
    }

    int getStatementCount()
    {
        return sqlMap.size();
    }

    int getBatchCount()
    {
        return batchCount;
    }

    int getExecutionCount()
    {
        return executionCount;
    }

    int getDroppedCount()
    {
        return droppedCount;
    }

    /** Called for each entry refused once a count reached the history size. */
    void markOverflowed()
    {
        overflowed = true;
        droppedCount++;
    }

    void markNormalized()
    {
        normalized = true;
    }
}
