/*
 * Adds the removal of a queued task to the Scheduler operations.
 */
package com.fenvetra.ee.util.spi;

/** A {@link Scheduler} whose queued tasks can be taken back. */
public interface EventBus extends Scheduler {

    boolean remove(Runnable task);
}
