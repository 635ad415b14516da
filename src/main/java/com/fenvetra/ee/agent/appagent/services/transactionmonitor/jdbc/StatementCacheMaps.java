/*
 * Groups the three maps that one bounded statement cache keeps per statement object: its SQL text,
 * its tracking state and its bound values. The fields are final and package-visible, so each map
 * is fixed once built but its contents are not.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

/**
 * The maps of one bounded statement cache, as registered with the agent context.
 */
public class StatementCacheMaps
{
    final Map<Object, String> sqlByStatement;
    final Map<Object, ContextInfo> stateByStatement;
    final Map<Object, Object[]> bindValuesByStatement;

    StatementCacheMaps(Map<Object, String> sqlByStatement, Map<Object, ContextInfo> stateByStatement,
            Map<Object, Object[]> bindValuesByStatement)
    {
        this.sqlByStatement = sqlByStatement;
        this.stateByStatement = stateByStatement;
        this.bindValuesByStatement = bindValuesByStatement;
    }
}
