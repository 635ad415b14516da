/*
 * Deferred and periodic execution; each call returns a ScheduledTask for cancelling or disabling,
 * and the three default aliases all map to fixed-delay scheduling.
 */
package com.fenvetra.ee.util.spi;

/** Runs tasks later, once or repeatedly. */
public interface Scheduler {

    /**
     * A single run after the delay, measured in the given unit.
     */
    ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit);

    /** Runs the task after the delay and then every period, each run starting a period after the previous one ends. */
    ScheduledTask schedule(Runnable task, long delay, long period, AgentTimeUnit unit);

    ScheduledTask scheduleAtFixedRate(Runnable task, long delay, long period, AgentTimeUnit unit);

    ScheduledTask scheduleWithFixedDelay(Runnable task, long delay, long period, AgentTimeUnit unit);

    /**
     * Forwards to scheduleWithFixedDelay, as scheduleTask and b do, so all three time their runs
     * the same way and change together if that method changes.
     */
    default ScheduledTask scheduleRepeating(Runnable task, long delay, long period, AgentTimeUnit unit) {
        return scheduleWithFixedDelay(task, delay, period, unit);
    }

    default ScheduledTask scheduleTask(Runnable task, long delay, long period, AgentTimeUnit unit) {
        return scheduleWithFixedDelay(task, delay, period, unit);
    }

    default ScheduledTask b(Runnable task, long delay, long period, AgentTimeUnit unit) {
        return scheduleWithFixedDelay(task, delay, period, unit);
    }

    /** Drops cancelled tasks from the queue. */
    void purge();
}
