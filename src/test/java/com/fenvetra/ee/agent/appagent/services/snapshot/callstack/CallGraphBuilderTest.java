/*
 * Tests two parts of CallGraphBuilder. propagateTimes turns a leaf's contention intervals into
 * block time and carries it up to the root. flattenGraph returns a graph's elements to
 * AsyncCallRegistry, and newElement then hands them out again reset. Both tests build the builder
 * with null collaborators and set its state directly.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.AsyncCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ContentionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import java.lang.reflect.Field;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class CallGraphBuilderTest {

    @Test
    public void aLeafsBlockTimeFromItsContentionsPropagatesThroughTheGraph() {
        CallElement root = AsyncCallRegistry.newElement();
        CallElement leaf = AsyncCallRegistry.newElement();
        root.addChild(leaf);
        ContentionInfo contention = new ContentionInfo();
        contention.setStartTime(10L);
        contention.setEndTime(40L);
        // The contention runs from 10 to 40, so the leaf's block time is 40 - 10 = 30. The root
        // has no contention of its own and ends with the same 30 taken from its child.
        leaf.addBlockingInfo(contention);
        root.flatten();
        leaf.flatten();

        new CallGraphBuilder(null, null, null, Snapshot.CpuTimeCapture.ESTIMATE_BLOCK_WAIT, null, null, null)
                .propagateTimes(root);

        assertEquals(30L, leaf.getBlockTime());
        assertEquals(30L, root.getBlockTime());
    }

    /** The elements of a graph dropped on restart come back to the next graph without its children, times or exit calls. */
    @Test
    public void anElementOfADroppedGraphComesBackFresh() throws Exception {
        // The registry is shared static state. Clearing it keeps elements left by other tests from
        // being the ones handed out after flattening.
        AsyncCallRegistry.clear();
        CallElement root = AsyncCallRegistry.newElement();
        root.addChild(AsyncCallRegistry.newElement());
        root.addExitCall(new SnapshotExitCall());
        root.setTimeSpentInMilliSec(25);
        root.setClosed();
        CallGraph graph = new CallGraph();
        graph.setRoot(root);
        CallGraphBuilder builder = new CallGraphBuilder(null, null, null, Snapshot.CpuTimeCapture.NONE, null, null, null);
        // The builder's private callGraph field is set by reflection, so flattenGraph works on
        // this graph without one being built.
        Field callGraph = CallGraphBuilder.class.getDeclaredField("callGraph");
        callGraph.setAccessible(true);
        callGraph.set(builder, graph);

        builder.flattenGraph();

        CallElement reused = AsyncCallRegistry.newElement();
        assertNull(reused.getExitCalls());
        assertNull(reused.getLastChild());
        assertFalse(reused.isClosed());
        assertEquals(0, reused.getTimeSpentInMilliSec());
    }
}
