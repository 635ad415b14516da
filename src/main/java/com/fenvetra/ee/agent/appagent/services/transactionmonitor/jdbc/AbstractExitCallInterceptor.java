/*
 * Ties a JDBC call's tracking to its connection, with two possible timings. When the connection is
 * known at entry, createState looks it up and binds it at once, and the node finishes on the
 * normal path. When shouldCaptureCall says the connection is the return value, binding waits until
 * createExitCallHandler, and the node finishes on end. Subclasses supply getConnection and
 * fillExitCall, and may override shouldSkipCall, shouldCaptureCall and bindConnection. Every
 * tracked call uses the shared JdbcExitCallPoint and appears only as a JDBC exit call in
 * snapshots.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base of the JDBC exit call interceptors: the intercepted call is tracked as a JDBC exit call whose backend is the
 * database of the connection the call runs on. A subclass names that connection and writes the call's detail into
 * the exit call of a snapshot.
 */
public abstract class AbstractExitCallInterceptor
        extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor
{
    private static final Logger LOG = Logger.getLogger(AbstractExitCallInterceptor.class);

    /** The connection the call runs on; for a call that opens one, the connection it returned. */
    protected abstract Connection getConnection(Object invokedObject, Object[] parameters, Object returnValue)
            throws SQLException;

    /** Writes the detail of the call (its SQL or its action) and its properties into the exit call. */
    protected abstract void fillExitCall(TransactionNode node, Object invokedObject, String className,
            String methodName, Object[] parameters, Throwable exception, Object returnValue, SnapshotExitCall exitCall);

    /** Whether the call is left untracked. */
    protected boolean shouldSkipCall(TransactionNode node)
    {
        return false;
    }

    /** Whether the connection is the call's return value, so the backend is known only when the call returns. */
    protected boolean shouldCaptureCall(TransactionNode node)
    {
        return false;
    }

    /** Hands the connection to the node; a connection reached from a statement is used as it is. */
    protected void bindConnection(Connection connection, JdbcConnectionResolver connectionData)
    {
        // The node keeps the connection exactly as given and flags it proxied; a subclass that
        // must reach a different connection overrides this method.
        connectionData.baseConnection = connection;
        connectionData.proxied = true;
    }

    @Override
    protected TransactionNode createState(TransactionThreadState threadState,
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor interceptor,
            Object invokedObject, String className, String methodName, Object[] parameters, int entryPointId)
    {
        // The node is built before the checks so the hooks can inspect it; createExitCallHandler
        // later casts it back to JdbcConnectionResolver.
        JdbcConnectionResolver node = new JdbcConnectionResolver(this);
        if (shouldSkipCall(node)) {
            return null;
        }
        // Connection known at entry: no return value exists yet, so null is passed for it.
        if (!shouldCaptureCall(node)) {
            try {
                Connection connection = getConnection(invokedObject, parameters, null);
                // Without a connection there is no backend to attribute the call to, so no node is
                // returned.
                if (connection == null) {
                    return null;
                }
                bindConnection(connection, node);
            } catch (SQLException e) {
                LOG.debug("no connection for " + className + "." + methodName, e);
                return null;
            }
        }
        // For a captured call the node is returned unbound, and its connection is bound in
        // createExitCallHandler.
        return node;
    }

    @Override
    protected boolean shouldFinish(TransactionNode node)
    {
        // Exactly one of shouldFinish and shouldFinishOnEnd is true for a node, so each call
        // finishes once: on the normal path when bound at entry, or on end when its connection
        // comes from the return value.
        return !shouldCaptureCall(node);
    }

    @Override
    protected boolean shouldFinishOnEnd(TransactionNode node)
    {
        return shouldCaptureCall(node);
    }

    @Override
    protected ExitCallResult createExitCallHandler(Object invokedObject, String className, String methodName,
            Object[] parameters, Throwable exception, Object returnValue, TransactionSnapshotContext context,
            TransactionNode node)
    {
        // Only captured calls bind here; calls bound at entry go straight to the shared handler.
        if (shouldCaptureCall(node)) {
            try {
                // The return value is passed now because it is the connection for these calls; if
                // the subclass finds no connection in it, no handler is produced.
                Connection connection = getConnection(invokedObject, parameters, returnValue);
                if (connection == null) {
                    return null;
                }
                bindConnection(connection, (JdbcConnectionResolver) node);
            } catch (SQLException e) {
                LOG.debug("no connection returned by " + className + "." + methodName, e);
                return null;
            }
        }
        // One shared handler instance serves every JDBC exit call.
        return JdbcExitCallPoint.getInstance();
    }

    @Override
    protected boolean isSnapshotSupported()
    {
        return true;
    }

    @Override
    protected boolean shouldReportEntry(int entryPointId)
    {
        return false;
    }

    @Override
    protected boolean shouldReportExit(int entryPointId)
    {
        // Both entry and exit reporting are switched off, so JDBC calls reach the controller only
        // through reportSnapshot.
        return false;
    }

    /** Never called: JDBC calls are reported as exit calls only. */
    @Override
    protected void reportEntry(Object invokedObject, String className, String methodName, Object[] parameters,
            Throwable exception, Object returnValue, TransactionContext transaction, int entryPointId)
    {
    }

    @Override
    protected void reportSnapshot(TransactionNode node, Object invokedObject, String className, String methodName,
            Object[] parameters, Throwable exception, Object returnValue, SnapshotExitCall exitCall)
    {
        // The node is passed through so the subclass can read the connection that was bound on it.
        fillExitCall(node, invokedObject, className, methodName, parameters, exception, returnValue, exitCall);
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        // Every subclass reports under the JDBC exit point type.
        return TransactionExitPointType.JDBC;
    }
}
