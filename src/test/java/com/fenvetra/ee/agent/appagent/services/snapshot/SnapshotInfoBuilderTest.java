/*
 * Checks that SnapshotInfoBuilder.createSnapshotInfo takes the entry signature from the class and
 * method names recorded on a transaction and counts its caller chain entries as frames. The
 * transaction comes from SnapshotHandOffTest's helpers, so this test shares their static setup of
 * AgentBootstrap.loadedAgent and the transaction monitor's configuration manager.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.PojoKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotInfoBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import org.junit.Test;

import static com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotHandOffTest.field;
import static com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotHandOffTest.unregisteredTransaction;
import static com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotHandOffTest.unsafe;
import static org.junit.Assert.assertTrue;

public class SnapshotInfoBuilderTest {

    // a transaction continued on another thread, reached through one tier: the info of its snapshot names the
    // method it was continued by and carries its caller chain as its frames
    @Test
    public void snapshotInfoCarriesTheEntrySignatureAndTheCallerChain() throws Exception {
        // the kernel the agent loads by a blank class name
        field(AgentBootstrap.class, "loadedAgent").set(null, unsafe().allocateInstance(PojoKernel.class));
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        TransactionContext transaction = unregisteredTransaction();
        // what TransactionContinuationInterceptor records of the method the transaction is continued by
        transaction.setClassName("shop.OrderWorker");
        transaction.setMethodName("run");
        // One CallerChainEntry for the one tier the transaction passed through, which the info is
        // expected to report as a single frame.
        transaction.getCallerChain().add(new CallerChainEntry("front", "web-tier"));
        transaction.setUserExperience(RequestUserExperience.NORMAL);

        SnapshotInfo info = SnapshotInfoBuilder.createSnapshotInfo(transaction, transaction.getBusinessTransaction());

        // The check reads toString(): "shop.OrderWorker", a dot and "run" give the entry, and the
        // one chain entry gives frames=1. The assertion message prints the whole string when it
        // fails.
        assertTrue(info.toString(), info.toString().contains("entry=shop.OrderWorker.run, frames=1,"));
    }
}
