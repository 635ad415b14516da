package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.spi.ScheduledTask;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's scheduler: a pool of daemon threads (they never keep the application's JVM alive) that runs the
 * agent's one-off and periodic tasks.
 */
public class AgentScheduler implements EventBus {

    private final ScheduledThreadPoolExecutor executor;

    AgentScheduler(final String name, int threads) {
        final AtomicInteger count = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(threads, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        executor.setRemoveOnCancelPolicy(true);
    }

    /**
     * @return the agent's shared scheduler
     */
    public static AgentScheduler getInstance() {
        return AgentConfiguration.getInstance();
    }

    public ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit) {
        return new Task(executor.schedule(task, delay, toTimeUnit(unit)));
    }

    /**
     * Runs the task after the delay and then every period, each run starting a period after the previous one ends.
     */
    public ScheduledTask schedule(Runnable task, long delay, long period, AgentTimeUnit unit) {
        return scheduleWithFixedDelay(task, delay, period, unit);
    }

    public ScheduledTask scheduleAtFixedRate(Runnable task, long delay, long period, AgentTimeUnit unit) {
        return new Task(executor.scheduleAtFixedRate(task, delay, period, toTimeUnit(unit)));
    }

    public ScheduledTask scheduleWithFixedDelay(Runnable task, long delay, long period, AgentTimeUnit unit) {
        return new Task(executor.scheduleWithFixedDelay(task, delay, period, toTimeUnit(unit)));
    }

    public boolean remove(Runnable task) {
        return executor.remove(task);
    }

    public void purge() {
        executor.purge();
    }

    void setThreads(int threads) {
        executor.setCorePoolSize(threads);
    }

    void shutdown() {
        executor.shutdownNow();
    }

    private static TimeUnit toTimeUnit(AgentTimeUnit unit) {
        return TimeUnit.valueOf(unit.name());
    }

    private static final class Task implements ScheduledTask {
        private final ScheduledFuture<?> future;

        Task(ScheduledFuture<?> future) {
            this.future = future;
        }

        public boolean cancel(boolean mayInterrupt) {
            return future.cancel(mayInterrupt);
        }
    }
}
