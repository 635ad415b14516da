package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.AsyncCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CallGraphBuilderTest {

    @Test
    public void blockAndWaitTimesPropagateThroughAGraphWithLeaves() {
        CallElement root = AsyncCallRegistry.newElement();
        CallElement leaf = AsyncCallRegistry.newElement();
        root.addChild(leaf);
        root.flatten();
        leaf.flatten();

        new CallGraphBuilder(null, null, null, Snapshot.CpuTimeCapture.ESTIMATE_BLOCK_WAIT, null, null, null)
                .propagateTimes(root);

        assertEquals(0L, leaf.getBlockTime());
        assertEquals(0L, root.getBlockTime());
    }
}
