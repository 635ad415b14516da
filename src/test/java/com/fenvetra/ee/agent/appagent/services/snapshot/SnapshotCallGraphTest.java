/*
 * Checks that a snapshot's call graph is built from the sampler's first sample. startAgent puts in
 * place the static state the snapshot code reads: the transaction monitor's agent context, a
 * PojoKernel from allocateInstance and a CallRegistry. It also sets the root log4j level.
 * startAndSample starts the snapshot and takes one sample. It then reaches the sampler's collector
 * through private fields and runs the collector's task on this thread.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.PojoKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackTracker2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;

import org.junit.Test;

public class SnapshotCallGraphTest {

    /** The call graph is rooted at the first sample the snapshot's start hands the sampler, taken at that time. */
    @Test
    public void theCallGraphOfASnapshotStartsAtItsFirstSample() throws Exception {
        startAgent(org.apache.log4j.Level.INFO);
        TransactionContext transaction = SnapshotHandOffTest.unregisteredTransaction();
        SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null);

        // Taken before the start, so the root's start time must be at or after it.
        long before = System.currentTimeMillis();
        startAndSample(snapshot, transaction);

        assertNotNull(snapshot.getCallGraph());
        CallElement root = snapshot.getCallGraph().getRoot();
        assertNotNull(root);
        // The message shows both times if the root started earlier.
        assertTrue(root.getStartTimeInMilliSecs() + " from " + before, root.getStartTimeInMilliSecs() >= before);
    }

    /** With debug logging on, the builder logs the finished graph and finishes it: the sampler then lets go of its task. */
    @Test
    public void theBuilderFinishesAGraphItLogs() throws Exception {
        startAgent(org.apache.log4j.Level.DEBUG);
        // The level goes back to INFO in finally because the root logger is shared by every later
        // test.
        try {
            TransactionContext transaction = SnapshotHandOffTest.unregisteredTransaction();
            SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null);
            CallStackSampler collector = startAndSample(snapshot, transaction);

            assertNotNull(snapshot.getCallGraph());
            // A null task after the run means the collector let go of it once the graph was
            // finished.
            assertNull(collector.getTask());
        } finally {
            org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
        }
    }

    private static void startAgent(org.apache.log4j.Level level) throws Exception {
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        // the kernel and exit call registry the agent's start sets up
        SnapshotHandOffTest.field(AgentBootstrap.class, "loadedAgent").set(null,
                SnapshotHandOffTest.unsafe().allocateInstance(PojoKernel.class));
        SnapshotHandOffTest.field(SnapshotService4.class, "exitCallRegistry").set(null, new CallRegistry(null, null));
        // the builder's logger is the root one (its name is hidden)
        org.apache.log4j.Logger.getRootLogger().setLevel(level);
    }

    private static CallStackSampler startAndSample(SnapshotContext snapshot, TransactionContext transaction) throws Exception {
        snapshot.start(transaction, RootNodeKey.ROOT_DEFAULT, 60000, 100,
                SnapshotHandOffTest.unregistered(CallStackTracker2.class), new CallStackFilter("filter", 10), false);
        // This call supplies the first sample, the one the graph is rooted at.
        snapshot.sampleCallStack(-1L);
        // The collector sits two private fields deep: SnapshotContext.sampler, then
        // CallStackSampler2.snapshotCollector.
        CallStackSampler2 sampler = (CallStackSampler2) SnapshotHandOffTest.field(SnapshotContext.class, "sampler").get(snapshot);
        CallStackSampler collector = (CallStackSampler) SnapshotHandOffTest.field(CallStackSampler2.class, "snapshotCollector").get(sampler);
        // Running the task here rather than on a timer means the graph is built before the
        // caller's assertions.
        collector.getTask().run();
        return collector;
    }
}
