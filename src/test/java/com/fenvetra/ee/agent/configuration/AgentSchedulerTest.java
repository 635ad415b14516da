/*
 * Exercises AgentScheduler: a timed cancel that waits for a run in progress and one that gives up,
 * an enabled flag that skips periodic runs, removal by runnable, and a timed get that times out.
 * JUnit creates a new test instance per test, so each test gets its own scheduler, and the After
 * hook shuts it down.
 */
package com.fenvetra.ee.agent.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.util.spi.AgentThread;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class AgentSchedulerTest {

    private final AgentScheduler scheduler = new AgentScheduler("test", 2);

    @After
    public void stop() {
        scheduler.shutdown();
    }

    @Test
    public void cancelWithTimeoutWaitsForTheRunInProgressOnAnAgentThread() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final AtomicInteger ended = new AtomicInteger();
        // A single-element array lets the anonymous runnable record a value that the test reads
        // after cancel returns.
        final boolean[] agentThread = new boolean[1];
        ScheduledTask task = scheduler.schedule(new Runnable() {
            public void run() {
                // Records whether the scheduler ran the task on an AgentThread.
                agentThread[0] = Thread.currentThread() instanceof AgentThread;
                started.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                ended.incrementAndGet();
            }
        }, 0, AgentTimeUnit.MILLISECONDS);
        // The test waits until the run has begun, so the cancel below meets a run in progress.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // cancel(5000L) returns true only after the 300 ms sleep ends; ended being 1 shows the run
        // was not cut short by an interrupt, which would have returned before counting.
        assertTrue(task.cancel(5000L));
        assertEquals(1, ended.get());
        assertTrue(agentThread[0]);
    }

    @Test
    public void cancelWithTimeoutGivesUpOnARunThatOutlastsIt() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        ScheduledTask task = scheduler.schedule(new Runnable() {
            public void run() {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // ends
                }
            }
        }, 0, AgentTimeUnit.MILLISECONDS);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // The run is blocked on release, so a 50 ms wait ends with false; release is counted down
        // afterwards so the worker thread finishes before shutdown.
        assertEquals(false, task.cancel(50L));
        release.countDown();
    }

    @Test
    public void aDisabledTaskSkipsItsRunsUntilEnabledAgain() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        ScheduledTask task = scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                runs.incrementAndGet();
            }
        }, 200, 20, AgentTimeUnit.MILLISECONDS);
        // Disabled before the first run at 200 ms; the 400 ms sleep spans many 20 ms periods, and
        // none may count.
        task.setEnabled(false);
        Thread.sleep(400);
        assertEquals(0, runs.get());
        task.setEnabled(true);
        Thread.sleep(200);
        assertTrue(runs.get() > 0);
        // This is the boolean overload, not the timed one used above.
        task.cancel(false);
    }

    @Test
    public void removeTakesBackAPeriodicTaskByItsRunnable() {
        Runnable runnable = new Runnable() {
            public void run() {
            }
        };
        ScheduledTask task = scheduler.scheduleAtFixedRate(runnable, 10, 10, AgentTimeUnit.SECONDS);
        // Removal is by the Runnable passed to scheduleAtFixedRate, not by the task, and it leaves
        // the task done.
        assertTrue(scheduler.remove(runnable));
        assertTrue(task.isDone());
    }

    @Test(expected = TimeoutException.class)
    public void getThrowsTimeoutWhenTheTaskHasNotEnded() throws Exception {
        // The task is due in 10 seconds, so get(50) cannot see it end and throws TimeoutException.
        scheduler.schedule(new Runnable() {
            public void run() {
            }
        }, 10, AgentTimeUnit.SECONDS).get(50);
    }
}
