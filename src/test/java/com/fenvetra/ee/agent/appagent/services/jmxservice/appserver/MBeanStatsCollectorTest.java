/*
 * Checks that collecting stats on the main thread while a second thread holds the registry's lock
 * leaves that lock with the second thread, so that the second thread can still unlock it
 * afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanRuleRegistry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MBeanStatsCollectorTest {

    @Test
    public void aCollectionWhileAnotherThreadCollectsLeavesThatThreadsLock() throws Exception {
        final MBeanRuleRegistry registry = new MBeanRuleRegistry(null);
        final CountDownLatch locked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // This flag is set only if unlock returned without throwing. It is an array so that the
        // anonymous thread can write to it.
        final boolean[] unlocked = new boolean[1];
        Thread collecting = new Thread() {
            public void run() {
                registry.lock();
                locked.countDown();
                try {
                    release.await();
                    registry.unlock();
                    unlocked[0] = true;
                } catch (Exception e) {
                    // the lock was taken from this thread
                }
            }
        };
        collecting.start();
        assertTrue(locked.await(5, TimeUnit.SECONDS));

        // This call runs while the other thread holds the lock. If collectStats released or took
        // that lock, the later unlock would throw and unlocked would stay false.
        new MBeanStatsCollector(null, registry, null).collectStats();

        release.countDown();
        // The wait is bounded, so a thread that hangs fails the assertion below instead of
        // stalling the run.
        collecting.join(5000);
        assertTrue(unlocked[0]);
    }
}
