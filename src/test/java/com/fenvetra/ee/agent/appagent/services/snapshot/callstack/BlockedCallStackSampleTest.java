package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BlockedCallStackSampleTest {

    /** A thread that has ended gives no thread info; its sample still comes out, with no blocked or waited time. */
    @Test
    public void aSampleWithoutThreadInfoHasNoBlockedTime() {
        BlockedCallStackSample sample = new BlockedCallStackSample(1L, new StackTraceElement[0], null, null,
                0L, Snapshot.CpuTimeCapture.BLOCK_WAIT, true);

        assertEquals(0L, sample.getBlockedTime());
    }
}
