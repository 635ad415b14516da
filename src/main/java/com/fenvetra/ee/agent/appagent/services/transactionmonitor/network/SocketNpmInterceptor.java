/*
 * Records connections at method begin and keeps no state for the end. The monitor and its network
 * reporter must exist and be enabled, and the reporter's provider must be a SocketTracker.
 * Subclasses choose, through record, whether the tracker sees a request or a connect.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Records the connection a socket stream or channel reads or writes on with the network reporter, while the
 * reporter is enabled, under the name of the current transaction.
 */
abstract class SocketNpmInterceptor extends AbstractPojoEntryPoint {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int interceptorId) {
        TransactionMonitor monitor = TransactionMonitorService4.getMonitor();
        // A missing monitor or a disabled reporter means nothing is recorded at all.
        if (monitor == null || !monitor.getNetworkReporter().isEnabled()) {
            return null;
        }
        ConnectionProvider provider = monitor.getNetworkReporter().getProvider();
        // Other provider types are skipped, because only a SocketTracker takes these records.
        if (provider instanceof SocketTracker) {
            TransactionContext transaction = AgentContext.getInstance().getCurrentTransaction();
            // With no current transaction, the record is still made, with a null name.
            record((SocketTracker) provider, invokedObject, transaction == null ? null : transaction.getTransactionName());
        }
        // Always null, so the end step has no state to act on.
        return null;
    }

    abstract void record(SocketTracker tracker, Object socketOwner, String transactionName);
}
