/*
 * Runs agent work on a ScheduledThreadPoolExecutor and gives each caller a Task handle that wraps
 * the caller's Runnable. Every schedule method builds the Task, stores the executor's future in
 * it, records it in a weakly held set so remove(Runnable) can later find every handle of one
 * Runnable, and only then returns it. Through the handle a caller can disable runs, cancel with or
 * without waiting for a run in progress, and read what a Callable returned. Time units are mapped
 * by constant name, and the pool size and shutdown are controlled from within the package.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.util.spi.AgentThread;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.PlatformServices;
import com.fenvetra.ee.util.spi.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's scheduler: a pool of daemon threads (they never keep the application's JVM alive) that runs the
 * agent's one-off and periodic tasks.
 */
public class AgentScheduler implements PlatformServices {

    private final ScheduledThreadPoolExecutor executor;
    /**
     * Task keeps Object equality, so the set is identity-keyed. Weak keys let a handle drop out
     * once neither the executor queue nor the caller refers to it. Iterating still needs an
     * explicit lock on the set, as remove does.
     */
    private final Set<Task> tasks = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Task, Boolean>()));

    AgentScheduler(final String name, int threads) {
        final AtomicInteger count = new AtomicInteger();
        // Each scheduler numbers its own threads from 1, so a pool named "x" makes threads x-1,
        // x-2 and so on.
        executor = new ScheduledThreadPoolExecutor(threads, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new AgentThread(r, name + "-" + count.incrementAndGet());
            }
        });
        // Cancelled tasks leave the queue at once instead of waiting there until their delay runs
        // out, which also lets their Task drop out of the weak set.
        executor.setRemoveOnCancelPolicy(true);
    }

    /**
     * @return the agent's shared scheduler
     */
    public static AgentScheduler getInstance() {
        return AgentConfiguration.getInstance();
    }

    public ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit) {
        Task t = new Task(task);
        // The future is set before the handle reaches the caller, so cancel, isDone and get on the
        // handle never see it unset.
        t.future = executor.schedule(t, delay, toTimeUnit(unit));
        tasks.add(t);
        return t;
    }

    /**
     * Runs the task after the delay and then every period, each run starting a period after the previous one ends.
     */
    public ScheduledTask schedule(Runnable task, long delay, long period, AgentTimeUnit unit) {
        return scheduleWithFixedDelay(task, delay, period, unit);
    }

    public ScheduledTask scheduleAtFixedRate(Runnable task, long delay, long period, AgentTimeUnit unit) {
        Task t = new Task(task);
        // At fixed rate, starts are counted from the first start. A run that overruns delays the
        // next one, which then starts at once, so runs never overlap.
        t.future = executor.scheduleAtFixedRate(t, delay, period, toTimeUnit(unit));
        tasks.add(t);
        return t;
    }

    public ScheduledTask scheduleWithFixedDelay(Runnable task, long delay, long period, AgentTimeUnit unit) {
        Task t = new Task(task);
        t.future = executor.scheduleWithFixedDelay(t, delay, period, toTimeUnit(unit));
        tasks.add(t);
        return t;
    }

    public boolean remove(Runnable task) {
        boolean removed = false;
        synchronized (tasks) {
            for (Task t : tasks) {
                // Cancels every handle wrapping this very Runnable, compared by identity rather
                // than equals, without interrupting a run in progress. The method is true if any
                // cancel took effect; otherwise it falls back to the executor's own remove.
                if (t.task == task && t.future.cancel(false)) {
                    removed = true;
                }
            }
        }
        return removed || executor.remove(task);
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
        // Mapping is by constant name, so every AgentTimeUnit constant must share its name with a
        // TimeUnit constant, or valueOf throws IllegalArgumentException.
        return TimeUnit.valueOf(unit.name());
    }

    private static final class Task implements ScheduledTask, Runnable {
        private final Runnable task;
        private volatile ScheduledFuture<?> future;
        /**
         * Checked only at the start of each run. A disabled periodic task keeps its schedule, but
         * each run returns at once, and enabling it again resumes the work.
         */
        private volatile boolean enabled = true;
        /**
         * Guarded by the Task's monitor rather than made volatile. run sets it around the call,
         * and cancel(long) waits on it.
         */
        private boolean running;
        // what a task that is also a Callable returned from its last run, handed out by get()
        private volatile Object result;

        Task(Runnable task) {
            this.task = task;
        }

        public void run() {
            if (!enabled) {
                return;
            }
            synchronized (this) {
                running = true;
            }
            try {
                // Checked exceptions are wrapped so the future records the failure. For a periodic
                // task, any thrown exception ends all later runs, as ScheduledThreadPoolExecutor
                // does.
                if (task instanceof java.util.concurrent.Callable) {
                    result = ((java.util.concurrent.Callable<?>) task).call();
                } else {
                    task.run();
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                synchronized (this) {
                    running = false;
                    // Wakes cancel(long) waiters as soon as the run ends, whether normally or by
                    // exception.
                    notifyAll();
                }
            }
        }

        public boolean cancel(boolean mayInterrupt) {
            return future.cancel(mayInterrupt);
        }

        /**
         * Example: with 500 ms and a run that ends after 200 ms, the wake-up recomputes left as
         * about 300, the loop then sees running false, and true is returned. A timeout of 0 or
         * less returns at once. An interrupt restores the flag and returns whether a run is still
         * going.
         */
        public synchronized boolean cancel(long timeoutMillis) {
            future.cancel(false);
            long end = System.currentTimeMillis() + timeoutMillis;
            long left = timeoutMillis;
            while (running && left > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            return !running;
        }

        public boolean isDone() {
            return future.isDone();
        }

        public Object get(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException {
            // Blocks on the future first, so result holds the value of a finished run. A plain
            // Runnable gives null. A periodic task's future only completes by cancellation or
            // failure, so get then throws instead of returning.
            future.get(timeoutMillis, TimeUnit.MILLISECONDS);
            return result;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
