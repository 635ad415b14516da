/*
 * Tests the path a finished snapshot takes from SnapshotContext through the reporter's MetricGroup
 * into the send pipeline, and how exit calls are merged and what goes into a request segment. The
 * static helpers build that path without starting the agent. pipelineInto replaces
 * submitTransaction with an append to a list. engineWith and transaction create objects without
 * running their constructors and fill single fields by reflection. unregistered answers interface
 * calls with false, zero, null or nested proxies. AgentBootstrap.loadedAgent is static, so a value
 * one test writes there is still set for the next test in the same JVM.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCallTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.HttpErrorEvent;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.AsyncCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.PojoKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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
        // The same group is given to the reporter and is also run by hand below, so queued
        // snapshots move to the pipeline on the test thread at a known point.
        MetricGroup group = new MetricGroup(null, pipeline, new SnapshotStoreImpl());
        SnapshotController reporter = new SnapshotController(AgentConfiguration.getScheduler(), pipeline, group);
        reporter.start();
        SnapshotService5 engine = engineWith(reporter);

        TransactionContext transaction = transaction("request-1");
        // the seven-argument form TransactionContext.createSnapshot uses
        SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null, engine, null, null, null);
        transaction.setSnapshot(snapshot);
        // One exit call is added to the snapshot directly and another goes through its aggregator.
        // The sent data is expected to hold both, which makes 2 entries, and setLimitReached(true)
        // is expected to show as isTruncated().
        snapshot.addExitCall(new SnapshotExitCall(), null);
        snapshot.getExitCallAggregator().aggregate(new SnapshotExitCall());
        snapshot.getExitCallAggregator().setLimitReached(true);

        // complete() and run() are each called twice. The single submitted snapshot shows that a
        // second completion does not queue it again and that a second run of the group does not
        // resend it.
        snapshot.complete();
        snapshot.complete();
        group.run();
        group.run();

        assertEquals(1, submitted.size());
        SnapshotContext sent = submitted.get(0);
        // The request id written onto the transaction by transaction() is what the sent snapshot
        // reports as its request GUID.
        assertEquals("request-1", sent.getRequestGUID());
        assertEquals(2, sent.getExitCallData().getExitCalls().length);
        assertTrue(sent.getExitCallData().isTruncated());
    }

    // an exit call of a type the agent does not support is kept and also aggregated (SnapshotService4.onExitCallEnd)
    @Test
    public void exitCallOfAnUnsupportedTypeIsSentOnce() throws Exception {
        TransactionContext transaction = transaction("request-3");
        SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null);
        transaction.setSnapshot(snapshot);
        // allocateInstance creates the service without running its constructor, so all its fields
        // stay at their defaults; onExitCallEnd still has to work from the transaction's snapshot
        // alone.
        SnapshotService4 service = (SnapshotService4) unsafe().allocateInstance(SnapshotService4.class);

        service.onExitCallEnd(transaction, new SnapshotExitCall(), null, null);

        // A single entry shows that keeping and aggregating the same call did not add it twice.
        assertEquals(1, snapshot.getExitCallData().getExitCalls().length);
    }

    // the statistics reporter reports a snapshot's exit call by its longest time and passes on its shortest
    @Test
    public void exitCallsMergedInASnapshotKeepTheirLongestAndShortestTime() throws Exception {
        TransactionContext transaction = transaction("request-4");
        SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null);
        transaction.setSnapshot(snapshot);
        SnapshotService4 service = (SnapshotService4) unsafe().allocateInstance(SnapshotService4.class);
        SnapshotExitCall slow = new SnapshotExitCall();
        slow.setTimeTakenInMillis(30);
        SnapshotExitCall fast = new SnapshotExitCall();
        fast.setTimeTakenInMillis(5);

        // Both calls merge into one entry: time taken is summed as 30 + 5 = 35, while the max of
        // 30 and the min of 5 keep the extremes.
        service.aggregateExitCall(transaction, slow);
        service.aggregateExitCall(transaction, fast);

        SnapshotExitCall sent = snapshot.getExitCallData().getExitCalls()[0];
        assertEquals(35, sent.getTimeTakenInMillis());
        assertEquals(30, sent.getMaxTimeTakenInMs());
        assertEquals(5, sent.getMinTimeTakenInMs());
    }

    // the segment built of a snapshot leaves out an exit call that turned out invalid, and so does the call graph
    @Test
    public void invalidExitCallIsTakenOutOfTheCallGraphWhenTheSegmentIsBuilt() throws Exception {
        TransactionContext transaction = unregisteredTransaction();
        SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null);
        SnapshotExitCall invalid = new SnapshotExitCall(); // not marked valid
        // what the call graph builder does with the exit call of a sample
        CallElement element = AsyncCallRegistry.newElement();
        element.addExitCall(invalid);
        // The same exit call object sits in both the element and the snapshot, so removing it
        // while the segment is built can be seen through the element.
        snapshot.addExitCall(invalid, null);
        // A kernel allocated without its constructor is put into the static loadedAgent field
        // before the pipeline is created.
        field(AgentBootstrap.class, "loadedAgent").set(null, unsafe().allocateInstance(PojoKernel.class));
        // The configuration channel is a proxy from unregistered, so every call on it answers
        // false, zero, null or another such proxy; the other constructor arguments are null.
        SnapshotManager2 pipeline = new SnapshotManager2(unregistered(IConfigurationChannel.class), null, null,
                new AgentContext2(), null, null);

        pipeline.buildRequestSegment(snapshot, new AgentContext2());

        // The exit calls come back as an empty array rather than null, otherwise reading length
        // would throw.
        assertEquals(0, element.getExitCalls().length);
    }

    // an error the controller already knows by id needs no holding back: the segment sent at once carries it
    @Test
    public void segmentSentAtOnceCarriesTheErrorsOfItsRequest() throws Exception {
        TransactionContext transaction = unregisteredTransaction();
        HttpErrorEvent error = new HttpErrorEvent(null, "error", null);
        // The error carries id 12, and the segment's one log message is expected to have that id
        // as its value, the string "12".
        error.setErrorId(12L);
        // The error goes into the agent state of the transaction's call tracker; the segment built
        // below takes its log messages from there.
        transaction.getCallTracker().getAgentState().addError(error);
        SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null);
        field(AgentBootstrap.class, "loadedAgent").set(null, unsafe().allocateInstance(PojoKernel.class));
        SnapshotManager2 pipeline = new SnapshotManager2(unregistered(IConfigurationChannel.class), null, null,
                new AgentContext2(), null, null);

        RequestSegmentData segment = pipeline.buildRequestSegment(snapshot, new AgentContext2());

        assertEquals(1, segment.getLogMessages().length);
        assertEquals("12", segment.getLogMessages()[0].getValue());
    }

    @Test
    public void hotspotSnapshotGetsItsCallGraphBuiltFromTheStore() throws Exception {
        List<SnapshotContext> submitted = new ArrayList<SnapshotContext>();
        SnapshotManager2 pipeline = pipelineInto(submitted);
        HotspotSnapshotService hotspots = new HotspotSnapshotService(null, null);
        // The group and the processor share the hotspot service's store. The group parks the
        // hotspot snapshot there, and processor.run() later takes it out, builds its call graph
        // and hands it on.
        MetricGroup group = new MetricGroup(null, pipeline, hotspots.getSnapshotStore());
        SnapshotController reporter = new SnapshotController(AgentConfiguration.getScheduler(), pipeline, group);
        reporter.start();
        SnapshotService5 engine = engineWith(reporter);
        // engineWith sets only the reporter, so the engine's snapshotPipeline is pointed at the
        // same capturing pipeline. The snapshot the processor finishes reaches the list through
        // it.
        field(SnapshotService5.class, "snapshotPipeline").set(engine, pipeline);
        CallGraphProcessor processor = new CallGraphProcessor(engine, hotspots, hotspots.getSnapshotStore());

        SnapshotContext snapshot = new SnapshotContext(transaction("request-2"), "hotspot", null, engine, null, null, null);
        // Having a hotspot tracker is what makes complete() leave this snapshot in the store
        // instead of submitting it.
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

    @Test
    public void snapshotTheThresholdCheckTakesReachesThePipelineWhenTheTransactionEnds() throws Exception {
        List<SnapshotContext> submitted = new ArrayList<SnapshotContext>();
        MetricGroup group = startedEngineInto(submitted);
        TransactionContext transaction = unregisteredTransaction();
        // A SLOW comparison is set before the trigger check, so the check makes the transaction a
        // snapshot target.
        transaction.setThresholdComparison(new ThresholdComparison(ThresholdCompareResult.Result.SLOW, "slow", null));

        // The value 42 passed here comes back as the submitted snapshot's session info, the string
        // "42".
        TransactionMonitorService4.getTransactionMonitor().checkSnapshotTrigger(transaction, 42L);
        // what BaseTransactionInterceptor does next for a transaction that is a snapshot target
        transaction.getSnapshot().attach(transaction);
        // The call graph is finalized and then stored, as at the end of the transaction. Only
        // after that and group.run() does the snapshot reach the list.
        TransactionMonitor.finalizeCallGraph(transaction);
        TransactionMonitorServices.getMonitor().storeCallGraph(transaction);
        group.run();

        assertTrue(transaction.isSnapshotTarget());
        assertEquals(1, submitted.size());
        assertEquals("42", submitted.get(0).getSessionInfo());
    }

    @Test
    public void snapshotOfATransactionDroppedBeforeItReturnedIsSent() throws Exception {
        List<SnapshotContext> submitted = new ArrayList<SnapshotContext>();
        MetricGroup group = startedEngineInto(submitted);
        TransactionContext transaction = unregisteredTransaction();
        // The snapshot is made with the engine the monitor holds through startedEngineInto, so it
        // completes into that engine's reporter group.
        SnapshotContext snapshot = transaction.createSnapshot("policy", null,
                TransactionMonitorService4.getTransactionMonitor().getSnapshotContext().getSnapshotEngine());
        transaction.setSnapshot(snapshot);
        transaction.setSnapshotEnabled(true);
        // the request returned into the interceptor: the sampling ends, the snapshot waits for its end time
        snapshot.finish();
        // finish() alone leaves the snapshot incomplete, so nothing can reach the pipeline yet.
        assertTrue(!snapshot.isCompleted());

        // Ending the transaction through the agent context completes the waiting snapshot, which
        // puts it in the queue that group.run() drains.
        AgentContext.getInstance().endTransaction(transaction, null);
        group.run();

        assertEquals(1, submitted.size());
        assertTrue(snapshot.isCompleted());
    }

    // The snapshot service as the transaction monitor holds it once started; its reporter's group hands each snapshot to
    // the pipeline
    static MetricGroup startedEngineInto(List<SnapshotContext> submitted) throws Exception {
        SnapshotManager2 pipeline = pipelineInto(submitted);
        MetricGroup group = new MetricGroup(null, pipeline, new SnapshotStoreImpl());
        SnapshotController reporter = new SnapshotController(AgentConfiguration.getScheduler(), pipeline, group);
        reporter.start();
        SnapshotService5 engine = engineWith(reporter);
        // The service is allocated without its constructor and given only the engine, through its
        // snapshotEngine field.
        SnapshotService4 service = (SnapshotService4) unsafe().allocateInstance(SnapshotService4.class);
        field(SnapshotService4.class, "snapshotEngine").set(service, engine);
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        // The monitor returned by getTransactionMonitor gets this service as its snapshotService.
        // That is how checkSnapshotTrigger and endTransaction in the tests reach the engine and
        // its reporter.
        field(TransactionMonitor.class, "snapshotService").set(TransactionMonitorService4.getTransactionMonitor(), service);
        // the kernel the agent loads by a blank class name; the snapshot service hands it each finished snapshot
        field(AgentBootstrap.class, "loadedAgent").set(null, unsafe().allocateInstance(PojoKernel.class));
        return group;
    }

    // A transaction of a monitor whose agent has not registered with the controller
    static TransactionContext unregisteredTransaction() throws Exception {
        // The monitor's configManager becomes a proxy that answers false, zero or null, so the
        // real TransactionContext constructor can read configuration without a controller.
        // Business transaction id 7 matches the one transaction() uses.
        field(TransactionMonitor.class, "configManager").set(TransactionMonitorService4.getTransactionMonitor(),
                unregistered(IConfigManager.class));
        return new TransactionContext(new BusinessTransaction2(7L, null, null), AgentContext.getInstance());
    }

    /**
     * Looks up a field declared on type itself, not an inherited one, and opens it for get and
     * set; a wrong name throws NoSuchFieldException and fails the test.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Builds a proxy for an interface. Each method on it answers according to its return type
     * alone, whatever the arguments, so even hashCode answers 0, equals answers false and toString
     * answers null.
     */
    static <T> T unregistered(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returned = method.getReturnType();
            // Returning another proxy for an interface type means a chain such as getA().getB()
            // reaches a proxy at every step instead of null.
            if (returned.isInterface()) {
                return unregistered(returned);
            }
            // false for boolean, 0 for int and 0L for long; every other return type, including
            // void and String, gets null.
            return returned == boolean.class ? Boolean.FALSE : returned == int.class ? (Object) 0 : returned == long.class ? (Object) 0L : null;
        }));
    }

    // The send pipeline, up to the segment it builds of each snapshot handed to it
    static SnapshotManager2 pipelineInto(final List<SnapshotContext> submitted) {
        // All six constructor arguments are null. Only submitTransaction is overridden, so each
        // snapshot is recorded and reported as accepted while the other methods, such as
        // buildRequestSegment, keep their own behaviour.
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
        // Every field of the engine except reporter stays at its default null, false or zero.
        SnapshotService5 engine = (SnapshotService5) unsafe().allocateInstance(SnapshotService5.class);
        field(SnapshotService5.class, "reporter").set(engine, reporter);
        return engine;
    }

    // what TransactionMonitorService4.setServiceContext does at the agent's start; the transaction's own
    // constructor reads the controller channel of a started transaction monitor, so it is allocated with the business
    // transaction and request id the constructor and the entry point would give it
    static TransactionContext transaction(String requestGuid) throws Exception {
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        // The constructor is skipped, so only the request GUID and the private info field, set to
        // business transaction 7, are filled in.
        TransactionContext transaction = (TransactionContext) unsafe().allocateInstance(TransactionContext.class);
        transaction.setRequestGuid(requestGuid);
        field(TransactionContext.class, "info").set(transaction, new BusinessTransaction2(7L, null, null));
        return transaction;
    }

    static sun.misc.Unsafe unsafe() throws Exception {
        // The single sun.misc.Unsafe instance is kept in its private static field theUnsafe.
        // Reading it by reflection gives the allocateInstance that the helpers use to create
        // objects without constructors.
        return (sun.misc.Unsafe) field(sun.misc.Unsafe.class, "theUnsafe").get(null);
    }
}
