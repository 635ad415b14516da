/*
 * Tests two snapshot limits. A full BoundedQueue makes the queue monitor switch snapshots off with
 * one setEnabled(false) call. A RequestStatistics window with no calls breaches no threshold.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SnapshotLimitsTest {

    // the snapshot queue reports that it is full: snapshot capture is switched off
    @Test
    public void fullQueueSwitchesSnapshotsOff() {
        final List<Object> switched = new ArrayList<Object>();
        // This SnapshotService proxy records the argument of each setEnabled call and returns null
        // for every method.
        SnapshotService snapshots = (SnapshotService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SnapshotService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setEnabled")) {
                        switched.add(args[0]);
                    }
                    return null;
                });
        // The queue has capacity two and is filled by two offers, so it is full when handed to the
        // monitor.
        BoundedQueue<Object> queue = new BoundedQueue<Object>(2);
        queue.offer("a");
        queue.offer("b");

        // onQueueLow is called directly with the full queue. The monitor gets an unregistered
        // IConfigManager.
        new BoundedQueueSnapshotMonitor("queue", null, null, SnapshotHandOffTest.unregistered(IConfigManager.class), snapshots)
                .onQueueLow(queue);

        assertEquals(1, switched.size());
        // Exactly one call, carrying false, means snapshots were switched off.
        assertEquals(Boolean.FALSE, switched.get(0));
    }

    // a window in which no call was recorded breaches no threshold
    @Test
    public void emptyWindowBreachesNoThreshold() {
        // A window with zero recorded calls, checked against AgentConfig(100, 0), must make
        // evaluateAndReset return false.
        assertFalse(new RequestStatistics(0L).evaluateAndReset(new AgentConfig(100, 0)));
    }
}
