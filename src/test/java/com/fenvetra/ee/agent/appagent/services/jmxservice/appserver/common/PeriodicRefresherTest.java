/*
 * Checks that a refresher built and configured as disabled makes no call on its scheduler, even
 * after it is marked active and started.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PeriodicRefresherTest {

    @Test
    public void aDisabledRefresherSchedulesNothingWhenMarkedActive() {
        final AtomicInteger scheduled = new AtomicInteger();
        // This dynamic proxy counts every call of any Scheduler method, so any scheduling attempt
        // shows up as a nonzero count.
        Scheduler scheduler = (Scheduler) Proxy.newProxyInstance(Scheduler.class.getClassLoader(),
                new Class[] {Scheduler.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        scheduled.incrementAndGet();
                        return null;
                    }
                });
        // The constructor's false and configure(false) leave the refresher disabled.
        // setActive(true) and start() must not undo that.
        PeriodicRefresher refresher = new PeriodicRefresher(null, null, scheduler, false);
        refresher.configure(false);
        refresher.setActive(true);
        refresher.start();
        // Zero means that neither setActive nor start reached the scheduler.
        assertEquals(0, scheduled.get());
    }
}
