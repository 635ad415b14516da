package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

class ResetSnapshotTask implements AgentRunnable {

    private SnapshotThrottle owner;

    ResetSnapshotTask(SnapshotThrottle owner) {
        this.owner = owner;
    }

    public void run() {
        owner.snapshotCounter.set(0);
    }
}
