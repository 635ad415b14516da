/*
 * Adapts SnapshotManager2 to AgentRunnable; the manager is fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

/** Runs one sending pass of the snapshot manager on the agent's scheduler. */
public class SnapshotSenderTask implements AgentRunnable {

    private final SnapshotManager2 manager;

    public SnapshotSenderTask(SnapshotManager2 manager) {
        this.manager = manager;
    }

    public void run() {
        // Each scheduled run is one call to manager.run(), and no state is kept between runs.
        manager.run();
    }
}
