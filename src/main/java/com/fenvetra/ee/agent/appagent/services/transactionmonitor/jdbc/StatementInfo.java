/*
 * Immutable holder of a resolved statement's text, type and bound parameters, with the parameters
 * keyed by index. Only the SQL text has a getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

/** A SQL statement as the binder resolved it: its text, its kind and the values bound to it, if any. */
public class StatementInfo {
    private final String sql;
    private final String type;
    private final Map<Integer, Object> parameters;

    public StatementInfo(String sql, String type, Map<Integer, Object> parameters) {
        this.sql = sql;
        this.type = type;
        this.parameters = parameters;
    }

    public String getSql() {
        return sql;
    }
}
