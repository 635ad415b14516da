/*
 * Each run compares every completed snapshot with one timestamp and removes the expired ones
 * through the value iterator of the owner's map.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.snapshot.CompletedSnapshot;

import java.util.Iterator;
import java.util.TimerTask;

/**
 * Runs each minute on the snapshot manager's timer and lets go of the completed snapshot sessions whose hold time
 * is over.
 */
class CallMapFactory extends TimerTask {
    private final SnapshotManager owner;

    CallMapFactory(SnapshotManager owner, ConstructorToken token) {
        this.owner = owner;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        try {
            Iterator<?> it = SnapshotManager.getCompletedSnapshots(owner).values().iterator();
            while (it.hasNext()) {
                if (((CompletedSnapshot) it.next()).isExpired(now)) {
                    // Removing through the iterator takes the entry out of the map itself, and the
                    // loop gets no ConcurrentModificationException from its own removal.
                    it.remove();
                }
            }
        } catch (RuntimeException e) {
            // The catch keeps the timer alive, because an exception that escapes a TimerTask ends
            // the Timer and cancels its other tasks.
            SnapshotManager.getLogger().error("Could not let go of completed snapshot sessions", e);
        }
    }
}
