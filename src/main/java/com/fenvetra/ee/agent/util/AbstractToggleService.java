/*
 * Base for agent services that carry a name, a display name, the shared services and a scheduler,
 * plus an enabled flag read by isEnabled. The four queue and collection hooks do nothing here. A
 * subclass overrides the ones it needs to react when a watched queue or bounded collection fills
 * up or frees space again.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;
import com.fenvetra.ee.util.spi.Scheduler;

/** A named agent service that is switched on and off at run time. */
public abstract class AbstractToggleService {

    protected final CommonServices commonServices;
    protected final Scheduler scheduler;
    protected final String name;
    protected final String displayName;
    /**
     * Starts false and no method here sets it, so only a subclass changes it. It is volatile so a
     * change made on one thread shows to isEnabled on others.
     */
    protected volatile boolean enabled;

    protected AbstractToggleService(CommonServices commonServices, Scheduler scheduler, String name, String displayName) {
        this.commonServices = commonServices;
        this.scheduler = scheduler;
        this.name = name;
        this.displayName = displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Called by a queue this service watches when the queue is full and drops what it is offered. */
    protected void onQueueLow(BoundedQueue<?> queue) {
    }

    /** Called by that queue when it has room again. */
    protected void onCapacityAvailable(BoundedQueue<?> queue) {
    }

    /** Called by a bounded collection or cache this service watches when it is full (a cache passes no collection). */
    protected void onActivate(BoundedCollection<?> collection) {
    }

    /** Called by that collection or cache when it has room again. */
    protected void onDeactivate(BoundedCollection<?> collection) {
    }
}
