/*
 * offer first tries the bounded queue, and only a refusal runs the policy in bounds; poll and
 * remove report freed room through freed. full marks a warning or monitor call already made, so
 * each filling is reported once.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.AgentConfiguration.QueueBounds;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

/**
 * A {@link BoundedQueue} of pending snapshot segments. Once the agent has configured the snapshot queue bounds, they
 * replace the given capacity and say what the queue does with a segment past them.
 */
public class BoundedSegmentQueue<E> extends BoundedQueue<E> {

    private final QueueBounds bounds;
    private final String name;
    private volatile boolean full;

    public BoundedSegmentQueue(int capacity, String category, String name) {
        // The bounds are read once here; configuring them later does not change this queue.
        this(AgentConfiguration.getSnapshotQueueBounds(), capacity, category + '/' + name);
    }

    private BoundedSegmentQueue(QueueBounds bounds, int capacity, String name) {
        super(bounds != null ? bounds.maxSize : capacity);
        this.bounds = bounds;
        this.name = name;
    }

    @Override
    public boolean offer(E e) {
        if (super.offer(e)) {
            return true;
        }
        // Without configured bounds, or under the silent policy, a refusal is just false.
        if (bounds == null || bounds.policy == BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED) {
            return false;
        }
        if (bounds.policy == BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED) {
            // Throws on every refusal, without touching full.
            throw new IllegalStateException(name + " is full: " + bounds.maxSize);
        }
        if (full) {
            return false;
        }
        if (bounds.policy == BoundsPolicy.WARN_IF_BOUND_EXCEEDED) {
            full = true;
            bounds.logger.warn(name + " reached its bound of " + bounds.maxSize + "; new entries are dropped");
        } else if (bounds.monitor.isEnabled()) {
            full = true;
            bounds.monitor.onQueueLow(this);
        }
        return false;
    }

    @Override
    public E poll() {
        E e = super.poll();
        if (e != null) {
            freed();
        }
        return e;
    }

    @Override
    public boolean remove(Object o) {
        if (super.remove(o)) {
            freed();
            return true;
        }
        return false;
    }

    private void freed() {
        if (full) {
            full = false;
            // Under the warning policy, freeing only re-arms the warning for the next filling.
            if (bounds.policy == BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED) {
                bounds.monitor.onCapacityAvailable(this);
            }
        }
    }
}
