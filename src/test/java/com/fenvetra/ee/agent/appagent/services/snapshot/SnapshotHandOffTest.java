package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCallTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SnapshotHandOffTest {

    @Test
    public void completedSnapshotReachesThePipelineOnceWithItsExitCallsAndRequestIdentity() throws Exception {
        List<SnapshotContext> submitted = new ArrayList<SnapshotContext>();
        SnapshotManager2 pipeline = pipelineInto(submitted);
        MetricGroup group = new MetricGroup(null, pipeline, new SnapshotStoreImpl());
        SnapshotController reporter = new SnapshotController(AgentConfiguration.getScheduler(), pipeline, group);
        reporter.start();
        SnapshotService5 engine = engineWith(reporter);

        TransactionContext transaction = transaction("request-1");
        // the seven-argument form TransactionContext.createSnapshot uses
        SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null, engine, null, null, null);
        transaction.setSnapshot(snapshot);
        snapshot.addExitCall(new SnapshotExitCall(), null);
        snapshot.getExitCallAggregator().aggregate(new SnapshotExitCall());
        snapshot.getExitCallAggregator().setLimitReached(true);

        snapshot.complete();
        snapshot.complete();
        group.run();
        group.run();

        assertEquals(1, submitted.size());
        SnapshotContext sent = submitted.get(0);
        assertEquals("request-1", sent.getRequestGUID());
        assertEquals(2, sent.getExitCallData().getExitCalls().length);
        assertTrue(sent.getExitCallData().isTruncated());
    }

    @Test
    public void hotspotSnapshotGetsItsCallGraphBuiltFromTheStore() throws Exception {
        List<SnapshotContext> submitted = new ArrayList<SnapshotContext>();
        SnapshotManager2 pipeline = pipelineInto(submitted);
        HotspotSnapshotService hotspots = new HotspotSnapshotService(null, null);
        MetricGroup group = new MetricGroup(null, pipeline, hotspots.getSnapshotStore());
        SnapshotController reporter = new SnapshotController(AgentConfiguration.getScheduler(), pipeline, group);
        reporter.start();
        SnapshotService5 engine = engineWith(reporter);
        set(engine, "snapshotPipeline", pipeline);
        CallGraphProcessor processor = new CallGraphProcessor(engine, hotspots, hotspots.getSnapshotStore());

        SnapshotContext snapshot = new SnapshotContext(transaction("request-2"), "hotspot", null, engine, null, null, null);
        snapshot.setHotspotTracker(new HotspotCallTracker(64));
        snapshot.complete();
        group.run();
        assertTrue("a hotspot snapshot waits in the store for its call graph", submitted.isEmpty());

        // the processor's logger is the root one (its name is hidden): with debug on, its trace of the graph reads
        // a first start time that a call graph without hotspot calls does not have
        org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
        processor.run();

        assertEquals(1, submitted.size());
        assertNotNull(submitted.get(0).getCallGraph().getHotspotCallGraph());
    }

    // The send pipeline, up to the segment it builds of each snapshot handed to it
    static SnapshotManager2 pipelineInto(final List<SnapshotContext> submitted) {
        return new SnapshotManager2(null, null, null, null, null, null) {
            @Override
            public boolean submitTransaction(SnapshotContext context) {
                submitted.add(context);
                return true;
            }
        };
    }

    // The engine's constructor reads the agent's configuration; the hand-off needs only its reporter
    static SnapshotService5 engineWith(SnapshotController reporter) throws Exception {
        SnapshotService5 engine = (SnapshotService5) unsafe().allocateInstance(SnapshotService5.class);
        set(engine, "reporter", reporter);
        return engine;
    }

    static void set(SnapshotService5 engine, String name, Object value) throws Exception {
        Field field = SnapshotService5.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(engine, value);
    }

    // what TransactionMonitorService4.setServiceContext does at the agent's start; the transaction's own
    // constructor reads the controller channel of a started transaction monitor, so it is allocated with the business
    // transaction and request id the constructor and the entry point would give it
    static TransactionContext transaction(String requestGuid) throws Exception {
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        TransactionContext transaction = (TransactionContext) unsafe().allocateInstance(TransactionContext.class);
        transaction.setRequestGuid(requestGuid);
        Field info = TransactionContext.class.getDeclaredField("info");
        info.setAccessible(true);
        info.set(transaction, new BusinessTransaction2(7L, null, null));
        return transaction;
    }

    static sun.misc.Unsafe unsafe() throws Exception {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        return (sun.misc.Unsafe) unsafeField.get(null);
    }
}
