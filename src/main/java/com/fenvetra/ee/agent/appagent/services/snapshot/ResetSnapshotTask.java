/*
 * A task that, when run, resets the active-sample counter of the OccurrenceSamplingPolicy it was
 * built with to zero.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

class ResetSnapshotTask implements AgentRunnable {

    private OccurrenceSamplingPolicy owner;

    ResetSnapshotTask(OccurrenceSamplingPolicy owner) {
        this.owner = owner;
    }

    public void run() {
        OccurrenceSamplingPolicy.getActiveSamples(owner).set(0);
    }
}
