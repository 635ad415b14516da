/*
 * Implementers apply their rules again in onRawSqlChanged each time the raw SQL setting changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * The JDBC rules that must be applied again when the raw SQL setting changes.
 */
public interface JdbcRuleHandler
{
    void onRawSqlChanged();
}
