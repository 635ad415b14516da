/*
 * Checks that the transaction monitor's scheduled task finds a real JVM deadlock and reports the
 * names of the threads in it. Proxy stubs implement the scheduler, the configuration channel and
 * the common services: the scheduler keeps the task instead of running it, and the services stub
 * keeps the arguments of each report call. The test starts two threads that block on each other's
 * lock and waits until the JVM's thread bean sees the deadlock. It then runs the kept task once on
 * the test thread and inspects what was reported.
 */
package com.fenvetra.ee.agent.appagent.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor3;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class DeadlockMonitorTest {

    @Test
    public void reportsTheThreadsOfARealDeadlock() throws Exception {
        // Holds each task handed to the scheduler, taken from the first argument of whatever
        // scheduler method is called; the test runs it by hand.
        final List<Runnable> scheduled = new ArrayList<Runnable>();
        final List<Object[]> reports = new ArrayList<Object[]>();
        Scheduler scheduler = stub(Scheduler.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                scheduled.add((Runnable) args[0]);
                return null;
            }
        });
        IConfigurationChannel channel = stub(IConfigurationChannel.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Answers true to isInitialized and false to every other call made on the channel.
                return Boolean.valueOf(method.getName().equals("isInitialized"));
            }
        });
        CommonServices services = stub(CommonServices.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("report")) {
                    reports.add(args);
                }
                return null;
            }
        });

        // Creating the monitor must hand exactly one task to the scheduler.
        TransactionMonitor3 monitor = new ClassRetransformService().createTransactionMonitor(services, channel, scheduler);
        assertEquals(1, scheduled.size());

        deadlock("deadlock-first", "deadlock-second");
        long deadline = System.currentTimeMillis() + 10000;
        // The latch in deadlock only proves that each thread holds its first lock; the threads may
        // not yet be blocked on the second one, so this polls for up to 10 seconds until
        // findDeadlockedThreads stops returning null.
        while (ManagementFactory.getThreadMXBean().findDeadlockedThreads() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Runs the kept task once, synchronously, so its report exists before the assertions
        // below.
        scheduled.get(0).run();
        monitor.stop();

        assertEquals(1, reports.size());
        assertEquals(EventType.AGENT_EVENT, reports.get(0)[0]);
        String summary = (String) reports.get(0)[1];
        assertNotNull(summary);
        // The summary is also the failure message, so a miss shows the text that was actually
        // reported.
        assertTrue(summary, summary.contains("deadlock-first") && summary.contains("deadlock-second"));
    }

    // Two daemon threads that each hold one lock and wait for the other's, so the test JVM still ends.
    private static void deadlock(String firstName, String secondName) throws InterruptedException {
        final Object first = new Object();
        final Object second = new Object();
        // Each thread counts this down once after taking its first lock, and both threads and the
        // caller wait on it, so neither thread asks for its second lock before the other holds its
        // own; the deadlock is then certain rather than a matter of timing.
        final CountDownLatch bothHold = new CountDownLatch(2);
        start(firstName, first, second, bothHold);
        start(secondName, second, first, bothHold);
        bothHold.await();
    }

    private static void start(String name, final Object held, final Object wanted, final CountDownLatch bothHold) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (held) {
                    bothHold.countDown();
                    try {
                        bothHold.await();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread before it asks for the second lock, and
                        // leaving the synchronized block releases the lock it holds.
                        return;
                    }
                    synchronized (wanted) {
                        wanted.notify();
                    }
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        // Proxy.newProxyInstance accepts only interfaces, so each stubbed type must be an
        // interface; every call on the stub goes to the handler.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
