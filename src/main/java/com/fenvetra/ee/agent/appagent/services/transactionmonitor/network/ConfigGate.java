/*
 * Defines the hand-off points for collected connections. A single connection is passed against a
 * transaction context. A call asks for a transaction's buffered connections. A whole collection
 * goes into a snapshot exit call, with either exit call info or a snapshot context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Collection;

/** Hands the connections the network reporter collects on to where they are recorded. */
public interface ConfigGate {
    /**
     * Called with one connection and the transaction that was current when it was seen.
     */
    void dispatchConnection(ConnectionInfo connectionInfo, TransactionContext2 context);

    /**
     * Asks the gate to deal with the connections buffered for this transaction.
     */
    void dispatchBuffered(TransactionContext2 context);

    /**
     * The two overloads differ only in the last argument: ExitCallInfo here, SnapshotContext
     * below.
     */
    void dispatchSnapshot(Collection<ConnectionInfo> connections, TransactionNode mainTransaction, SnapshotExitCall snapshot,
                          ExitCallInfo exitCallInfo);

    void dispatchSnapshot(Collection<ConnectionInfo> connections, TransactionNode mainTransaction, SnapshotExitCall snapshot,
                          SnapshotContext snapshotContext);
}
