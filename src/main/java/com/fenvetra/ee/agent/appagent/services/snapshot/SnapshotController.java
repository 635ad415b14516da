/*
 * Exposes SnapshotService3 under a public name. The constructor only passes the scheduler, manager
 * and metric group on and adds no behaviour of its own.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The snapshot reporter as the kernel hands it to the call stack collector it creates.
 */
public class SnapshotController extends SnapshotService3 {

    public SnapshotController(Scheduler scheduler, SnapshotManager2 snapshotManager, MetricGroup metricGroup) {
        super(scheduler, snapshotManager, metricGroup);
    }
}
