/*
 * One shared instance serves both as the sink and, through createCpuTimeSource, as the CPU time
 * source, so setEnabled on it governs both paths at once. capture fills a CallStackItem with the
 * blocked, waited and CPU time of a given thread.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.spi.CallStackItem;
import com.fenvetra.ee.util.spi.CpuTimeSink;
import com.fenvetra.ee.util.spi.CpuTimeSource;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Thread timing for call graphs, from the JVM's thread management bean; CPU time is read only where the
 * JVM supports and allows it. While disabled, times read as zero.
 */
public final class CallGraphFactory implements CpuTimeSink {

    private static final CallGraphFactory INSTANCE = new CallGraphFactory();

    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    private volatile boolean enabled = true;

    public static CallGraphFactory getInstance() {
        return INSTANCE;
    }

    public static CpuTimeSink getCpuTimeSink() {
        return INSTANCE;
    }

    /** The current thread's CPU time, or 0 where the JVM does not measure it. */
    public static CpuTimeSource createCpuTimeSource() {
        // The source reads INSTANCE's state on every call, so setEnabled also affects sources made
        // earlier; the time is the JVM's nanosecond value, unscaled.
        return new CpuTimeSource() {
            public long currentTime() {
                ThreadMXBean t = INSTANCE.threads;
                return INSTANCE.enabled && t.isCurrentThreadCpuTimeSupported() && t.isThreadCpuTimeEnabled()
                        ? t.getCurrentThreadCpuTime() : 0L;
            }
        };
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void captureBlockWait(Thread thread, CallStackItem item) {
        capture(thread, item, false);
    }

    public void captureBlockWaitCpu(Thread thread, CallStackItem item) {
        capture(thread, item, true);
    }

    private void capture(Thread thread, CallStackItem item, boolean withCpu) {
        // Disabled capture still writes zeros rather than leaving the item as it was.
        if (!enabled) {
            item.setTimes(0L, 0L, 0L);
            return;
        }
        ThreadInfo info = threads.getThreadInfo(thread.getId());
        // The JVM reports -1 for these times while contention monitoring is off, and null info for
        // a thread no longer alive; both end as 0.
        long blocked = info == null ? 0L : Math.max(info.getBlockedTime(), 0L);
        long waited = info == null ? 0L : Math.max(info.getWaitedTime(), 0L);
        // CPU time comes in nanoseconds and is stored in milliseconds: 2,500,000 ns becomes 2.
        long cpu = withCpu && threads.isThreadCpuTimeSupported() && threads.isThreadCpuTimeEnabled()
                ? Math.max(threads.getThreadCpuTime(thread.getId()), 0L) / 1000000L : 0L;
        item.setTimes(blocked, waited, cpu);
    }
}
