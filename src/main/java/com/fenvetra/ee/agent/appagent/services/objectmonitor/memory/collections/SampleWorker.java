/*
 * Base for periodic sampling work. schedule starts a fixed-delay task on the agent scheduler, run
 * calls the subclass's work until complete is called, and complete cancels the task and logs an
 * optional message.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A periodic task of a collection sampling run; it runs until it is completed.
 */
public abstract class SampleWorker implements Runnable {

    protected final Logger logger;
    private ScheduledTask task;
    /**
     * Volatile so run sees a completion without taking the lock.
     */
    private volatile boolean complete;

    protected SampleWorker(Logger logger) {
        this.logger = logger;
    }

    protected synchronized void schedule(long periodSeconds) {
        // Clears completion so a worker can be scheduled again after complete.
        complete = false;
        task = AgentConfiguration.getScheduler().scheduleWithFixedDelay(this, periodSeconds, periodSeconds, AgentTimeUnit.SECONDS);
    }

    /** Stops the task; the message, if any, is logged. */
    public synchronized void complete(String message) {
        complete = true;
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        if (message != null) {
            logger.info(message);
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public final void run() {
        try {
            // A run that starts after complete does no work, whatever the scheduler does with the
            // cancelled task.
            if (!complete) {
                work();
            }
        } catch (Throwable t) {
            // Anything thrown by work, errors included, is logged here and not passed on to the
            // scheduler.
            logger.error(t.getMessage(), t);
        }
    }

    protected abstract void work();
}
