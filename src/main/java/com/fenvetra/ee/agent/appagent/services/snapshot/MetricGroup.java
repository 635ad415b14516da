/*
 * A periodic task over a concurrent queue: register adds snapshots while the group is active, and
 * each run removes the completed or discarded ones and routes each completed one to one of two
 * destinations.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the snapshots registered with the reporter until they are completed, then hands each to the snapshot
 * pipeline once, or drops it when it was discarded. A hotspot snapshot, whose call graph is built from its hotspot
 * calls, goes to the hotspot store instead, where the call graph processor builds it and hands it on. Runs
 * periodically while started.
 */
public class MetricGroup implements Runnable {

    private final SnapshotManager2 pipeline;
    private final ConcurrentLinkedQueue<SnapshotContext> pending = new ConcurrentLinkedQueue<SnapshotContext>();
    private final SnapshotStore hotspotStore;
    private volatile boolean active;

    // The configuration channel is taken for the reporter's callers; the group does not need it
    public MetricGroup(IConfigurationChannel configChannel, SnapshotManager2 pipeline, SnapshotStore hotspotStore) {
        this.pipeline = pipeline;
        this.hotspotStore = hotspotStore;
    }

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
        // Stopping drops the snapshots still waiting, so they are never submitted; later
        // registrations are ignored until start is called again.
        pending.clear();
    }

    public boolean isActive() {
        return active;
    }

    public void register(SnapshotContext context) {
        if (active) {
            pending.add(context);
        }
    }

    public void run() {
        // The queue's iterator is weakly consistent, so a snapshot registered during a run is seen
        // either now or in the next run; unfinished snapshots stay queued.
        for (Iterator<SnapshotContext> it = pending.iterator(); it.hasNext(); ) {
            SnapshotContext context = it.next();
            // Discarded is checked first, so a snapshot that is both completed and discarded is
            // dropped, not reported.
            if (context.isDiscarded()) {
                it.remove();
            } else if (context.isCompleted()) {
                it.remove();
                // Only a snapshot with a hotspot tracker and no call graph yet goes to the hotspot
                // store; one that already has a graph goes straight to the pipeline.
                if (context.getHotspotTracker() != null && context.getCallGraph() == null) {
                    hotspotStore.add(context);
                } else {
                    pipeline.submitTransaction(context);
                }
            }
        }
    }
}
