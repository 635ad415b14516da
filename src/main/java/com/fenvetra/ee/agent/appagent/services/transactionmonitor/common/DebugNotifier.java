/*
 * Builds a debug snapshot event from the current thread's transaction name and snapshot, adds the
 * business transaction name when there is one, and sends the event to the shared debug event
 * sender. A thread without a transaction sends nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;

/** Tells the agent's debug listeners of the snapshot the current thread's transaction takes. */
public class DebugNotifier {

    public void notifySnapshotListeners() {
        TransactionContext2 transaction = AgentContext.getInstance().getCurrentRunContext();
        if (transaction == null) {
            return;
        }
        AgentDebugSnapshotEvent event = new AgentDebugSnapshotEvent(transaction.getTransactionName(), transaction.getSnapshot());
        BusinessTransaction2 businessTransaction = transaction.getBusinessTransaction();
        if (businessTransaction != null) {
            // Without a business transaction, the event is sent with no business transaction name
            // set.
            event.setBusinessTransaction(businessTransaction.getName());
        }
        AgentDebugEventSender.getInstance().onEvent(event);
    }
}
