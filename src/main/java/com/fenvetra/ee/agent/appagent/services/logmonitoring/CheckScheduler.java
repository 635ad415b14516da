/*
 * Binds a processor and a run counter to one scheduled task. start builds the task, schedules it
 * with the period as both first delay and spacing, and then gives the task its own scheduled
 * handle. The static accessors give code holding a scheduler, such as that task, access to the
 * private counter, processor, logger and stop flag.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Runs a log check a limited number of times on the agent's scheduler: each run calls the processor and counts
 * itself; once the count reaches its maximum the counter is marked finished and the task switched off.
 */
class CheckScheduler {
    private static final Logger logger = Logger.getLogger(CheckScheduler.class);

    private final Counter counter;
    private final LogOperationProcessor processor;
    /**
     * Volatile, so a value written on one thread is read fresh on the scheduler's thread.
     */
    private volatile boolean stopped;

    CheckScheduler(LogOperationProcessor processor, int maxCount) {
        this.processor = processor;
        this.counter = new Counter(maxCount);
    }

    /** Schedules the check every period; the check switches its own schedule off after its last run. */
    void start(Scheduler scheduler, long periodSeconds) {
        // The scheduled handle exists only after scheduling, so the task is built first and handed
        // the handle afterwards; the first run waits one full period.
        LogCheckTask task = new LogCheckTask(this, null);
        ScheduledTask scheduled = scheduler.scheduleWithFixedDelay(task, periodSeconds, periodSeconds, AgentTimeUnit.SECONDS);
        task.setListener(scheduled);
    }

    static boolean isStopped(CheckScheduler scheduler) {
        return scheduler.stopped;
    }

    static Counter getCounter(CheckScheduler scheduler) {
        return scheduler.counter;
    }

    /**
     * Ignores its argument, because the logger is shared by every instance.
     */
    static Logger getLogger(CheckScheduler scheduler) {
        return logger;
    }

    static LogOperationProcessor getProcessor(CheckScheduler scheduler) {
        return scheduler.processor;
    }

    /** How many runs were made of how many allowed. */
    static final class Counter {
        /**
         * The number of runs after which the counter is to be marked finished.
         */
        private final int maxCount;
        /**
         * Starts at zero and grows by one per incrementCount; volatile, so reads on other threads
         * see the latest value.
         */
        private volatile int currentCount;
        /**
         * Starts false and changes only through setFinished.
         */
        private volatile boolean finished;

        Counter(int maxCount) {
            this.maxCount = maxCount;
        }

        int getCurrentCount() {
            return currentCount;
        }

        int getMaxCount() {
            return maxCount;
        }

        void incrementCount() {
            currentCount++;
        }

        boolean isFinished() {
            return finished;
        }

        void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
}
