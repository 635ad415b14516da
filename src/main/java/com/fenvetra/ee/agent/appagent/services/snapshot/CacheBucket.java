/*
 * A bounded first-in, first-out queue of snapshots for one cache key, which reports each accepted
 * snapshot to its owning cache's statistics.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayDeque;

/**
 * The snapshots a {@link SnapshotCache} keeps for one key, oldest first, up to the bucket's depth.
 */
class CacheBucket {

    private final SnapshotCache owner;
    private final int depth;
    private final ArrayDeque<SnapshotContext> snapshots;

    CacheBucket(SnapshotCache owner, int depth) {
        this.owner = owner;
        this.depth = depth;
        // The capacity hint is at least 1 so a zero depth still builds a deque; such a bucket
        // accepts nothing.
        this.snapshots = new ArrayDeque<SnapshotContext>(Math.max(depth, 1));
    }

    // Keeps the snapshot unless the bucket is full
    boolean offer(SnapshotContext snapshot) {
        if (snapshots.size() >= depth) {
            return false;
        }
        snapshots.addLast(snapshot);
        // Statistics are recorded only for a snapshot actually stored, never for a rejected one;
        // poll and clear report no removals.
        owner.recordStats(snapshot, true);
        return true;
    }

    SnapshotContext poll() {
        return snapshots.pollFirst();
    }

    void clear() {
        snapshots.clear();
    }
}
