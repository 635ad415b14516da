/*
 * Adds two steps to JdbcConnectionTracker. At method end it hands the current transaction's id to
 * the statement's connection through JdbcTagger, then lets the parent finish. It also appends the
 * database's identity to the exit call properties the parent builds. Both steps reach the
 * connection through getConnection with only the statement; a SQLException there is logged, the
 * step is skipped and the intercepted call goes on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.SQLException;

/**
 * The prepared statement executions of the statement classes left to the database-side integration: like
 * JdbcConnectionTracker, and, as DbCamJdbcStatementInterceptor does for plain statements, the transaction's id is
 * handed to the connection and the exit call carries the database's identity.
 */
public class JdbcConnectionCloseInterceptor extends JdbcConnectionTracker
{
    private static final Logger LOG = Logger.getLogger(JdbcConnectionCloseInterceptor.class);
    /**
     * Taken once per class from the shared registry counter.
     */
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.getNextId();

    @Override
    public int getInterceptorId()
    {
        return INTERCEPTOR_ID;
    }

    @Override
    public void onMethodEndTracked(Object state, Object statement, String className, String methodName,
            Object[] parameters, Throwable thrown, Object returnValue, int interceptorId)
    {
        // Outside a monitored transaction there is no id to pass, so tagging is skipped.
        TransactionContext2 transactionContext = TransactionMonitorService4.getInstance().getCurrentContext();
        if (transactionContext != null) {
            try {
                // Runs before super, so the id is already on the connection when the parent
                // completes its handling.
                JdbcTagger.propagateId(getConnection(statement, null, null), transactionContext);
            } catch (SQLException e) {
                LOG.error("cannot reach the connection of " + className + "." + methodName, e);
            }
        }
        // Reached on every path, including a failed lookup or no transaction, so the parent's
        // handling always runs.
        super.onMethodEndTracked(state, statement, className, methodName, parameters, thrown, returnValue, interceptorId);
    }

    @Override
    protected NameValuePair[] createProperties(Object statement, String className, String methodName,
            Object[] parameters, Throwable thrown, Object returnValue)
    {
        NameValuePair[] properties = super.createProperties(statement, className, methodName, parameters, thrown,
                returnValue);
        try {
            // If the lookup fails, the parent's properties are returned as they are.
            return JdbcTagger.appendDatabaseInfo(properties, getConnection(statement, null, null));
        } catch (SQLException e) {
            LOG.error("cannot reach the connection of " + className + "." + methodName, e);
            return properties;
        }
    }
}
