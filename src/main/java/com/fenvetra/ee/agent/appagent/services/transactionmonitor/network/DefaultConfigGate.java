/*
 * Stores connections as the network calls of transaction nodes. Single connections are appended to
 * the current node. Snapshot dispatches replace the main node's list with the given collection.
 * Buffered dispatch does nothing here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Collection;

/** Records the connections of a call on the call's node, where the snapshot of the transaction reads them. */
public class DefaultConfigGate implements ConfigGate {

    public void dispatchConnection(ConnectionInfo connectionInfo, TransactionContext2 context) {
        // A context without a current node drops the connection silently.
        TransactionNode node = context.getCurrentNode();
        if (node != null) {
            // Copies the node's list and sets the copy back rather than adding in place, so the
            // collection the node held before is not changed. For example, a node with 2 calls
            // gets a new list of 3.
            Collection<ConnectionInfo> connections = new ArrayList<ConnectionInfo>(node.getNetworkCalls());
            connections.add(connectionInfo);
            node.setNetworkCalls(connections);
        }
    }

    /** The buffered connections stay in the reporter's buffer until a snapshot takes them. */
    public void dispatchBuffered(TransactionContext2 context) {
    }

    public void dispatchSnapshot(Collection<ConnectionInfo> connections, TransactionNode mainTransaction,
            SnapshotExitCall snapshot, ExitCallInfo exitCallInfo) {
        // Replaces whatever the main node held with the given collection as passed. The snapshot
        // and exit call info are not read.
        mainTransaction.setNetworkCalls(connections);
    }

    public void dispatchSnapshot(Collection<ConnectionInfo> connections, TransactionNode mainTransaction,
            SnapshotExitCall snapshot, SnapshotContext snapshotContext) {
        // Same replacement as the other overload. The snapshot context is not read.
        mainTransaction.setNetworkCalls(connections);
    }
}
