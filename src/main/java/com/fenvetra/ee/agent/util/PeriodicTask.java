/*
 * Schedules itself on the given scheduler on start and cancels itself on stop. Both methods are
 * synchronized on the instance, so at most one task handle exists at a time. Stop always ends with
 * the subclass's clear hook.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

/** A task run every ten seconds from {@link #start} to {@link #stop}; a stop also drops what it holds. */
public abstract class PeriodicTask implements Runnable {

    private static final long PERIOD_SECONDS = 10L;

    private final Scheduler scheduler;
    private ScheduledTask task;

    protected PeriodicTask(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public synchronized void start() {
        // A repeated start while already scheduled does nothing.
        if (task == null) {
            task = scheduler.scheduleWithFixedDelay(this, PERIOD_SECONDS, PERIOD_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        // Runs on every stop, even one without a prior start.
        clear();
    }

    protected abstract void clear();
}
