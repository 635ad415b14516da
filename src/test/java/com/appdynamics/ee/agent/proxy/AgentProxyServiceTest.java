/*
 * Calls two private steps of AgentProxyService by reflection against the shared kernel state from
 * ProxyKernelState. It then checks what they left behind: the calls-per-minute metrics in the
 * kernel's metric registry, and the snapshot decision stored in a SnapshotContext. Each test first
 * registers a transaction under its own id, 7 or 8, so the two tests never share one.
 */
package com.appdynamics.ee.agent.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appdynamics.pb.PHPAgentProtobufs;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotDecision;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxy's handling of a language agent's transaction past the blank-name stop at the head of its message
 * handlers (ProxyHealthMonitor.java:14 reads a system property whose name is blank): the steps the handlers call are
 * driven directly on the kernel state the proxy's start would have made.
 */
public class AgentProxyServiceTest {

    @BeforeClass
    public static void startKernel() throws Exception {
        // Runs the set-up at most once per JVM. Later calls, from this or another test class, get
        // the same kernel, so the metric registry is shared across tests.
        ProxyKernelState.start();
    }

    // processBTDetails hands a transaction's backend metrics to this step; a call with a category is also kept
    // under its category
    @Test
    public void crossAppExitCallsAreCountedOnce() throws Exception {
        BusinessTransaction2 bt = ProxyKernelState.registeredTransaction(7L, "/checkout");
        // The step is private, so it is found by its exact parameter types and opened with
        // setAccessible; a null receiver in invoke works only because the method is static.
        Method report = AgentProxyService.class.getDeclaredMethod("reportBackendExitCallMetrics",
                BusinessTransaction2.class, List.class);
        report.setAccessible(true);

        // Two exit calls to foreign applications, HTTP and CACHE, the second with category READ.
        report.invoke(null, bt, Arrays.asList(crossAppCall("HTTP", 42L).build(),
                crossAppCall("CACHE", 43L).setCategory("READ").build()));

        int callMetrics = 0;
        // Counts every CALLS_PER_MIN metric in the whole registry, so the expected 5 holds only
        // while no other test has reported such metrics into the shared kernel.
        for (Map.Entry<String, long[]> metric : ProxyKernelState.reportedMetrics().entrySet()) {
            if (metric.getKey().endsWith("CALLS_PER_MIN")) {
                callMetrics++;
                // 3 is the numOfCalls that crossAppCall sets on every call; the second slot must
                // be 1, each metric being counted by one call only.
                assertEquals(metric.getKey(), 3L, metric.getValue()[0]);
                assertEquals(metric.getKey(), 1L, metric.getValue()[1]);
            }
        }
        // each call: the transaction's own exit call metric and the exit point's; the second also its category's
        assertEquals(5, callMetrics);
    }

    /**
     * Returns the builder, not the message, so a caller can still add a category. Every call
     * reports backend 11 in the given foreign application: 3 calls taking 30 in all, no errors,
     * times from 5 to 15.
     */
    private static PHPAgentProtobufs.BackendMetric.Builder crossAppCall(String exitPointType, long foreignAppId) {
        return PHPAgentProtobufs.BackendMetric.newBuilder()
                .setBackendIdentifier(PHPAgentProtobufs.BackendIdentifier.newBuilder()
                        .setType(PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED).setExitPointType(exitPointType)
                        .setRegisteredBackend(PHPAgentProtobufs.RegisteredBackend.newBuilder()
                                .setBackendID(11L).setComponentID(foreignAppId).setComponentIsForeignAppID(true)))
                .setTimeTaken(30).setNumOfCalls(3).setNumOfErrors(0).setMinCallTime(5).setMaxCallTime(15);
    }

    // processBTDetails hands a snapshot the agent took because its transaction was slow to this step
    @Test
    public void slowSnapshotDecisionCarriesTheRequestId() throws Exception {
        BusinessTransaction2 bt = ProxyKernelState.registeredTransaction(8L, "/slow");
        TransactionContext2 ctc = new TransactionContext(bt);
        SnapshotContext context = new SnapshotContext();
        PHPAgentProtobufs.SnapshotInfo slow = PHPAgentProtobufs.SnapshotInfo.newBuilder()
                .setTrigger(PHPAgentProtobufs.SnapshotInfo.Trigger.SLOW)
                .setSnapshot(PHPAgentProtobufs.Snapshot.newBuilder().setSnapshotGUID("guid-1").setTimestamp(1000L))
                .build();
        Method process = AgentProxyService.class.getDeclaredMethod("processSnapshot", long.class,
                SnapshotContext.class, PHPAgentProtobufs.SnapshotInfo.class, BusinessTransaction2.class,
                TransactionContext2.class);
        process.setAccessible(true);

        // 42 is the request id; the assertions below expect it back as the decision's session info
        // string.
        process.invoke(new AgentProxyService(), 42L, context, slow, bt, ctc);

        // The decision is stored in the private field policy, which is read here by reflection.
        Field decision = SnapshotContext.class.getDeclaredField("policy");
        decision.setAccessible(true);
        SnapshotDecision policy = (SnapshotDecision) decision.get(context);
        assertTrue(policy.shouldSnapshot());
        // A SLOW trigger yields the in-flight slow-session policy, while the snapshot context
        // itself reports snapshots as not enabled.
        assertEquals(SnapshotPolicy.INFLIGHT_SLOW_SESSION, policy.getPolicy());
        assertEquals("42", policy.getSessionInfo());
        assertFalse(SnapshotContext.isSnapshotEnabled(context));
    }
}
