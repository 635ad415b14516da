/*
 * Drives periodic stack sampling for a set of registered CallStackSampler2 handlers through one
 * scheduled task. The synchronized register and unregister methods maintain the pending
 * collection. They create the task when the first handler arrives and cancel it when the last one
 * leaves. Each run locks the handlers that can be sampled and fetches all their stacks in one
 * ThreadMXBean call. It hands each handler a BlockedCallStackSample and finally unlocks every
 * handler it locked.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.util.AgentComponent;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodic task that samples the call stacks of all registered handlers.
 */
public final class CallStackSampler3 implements Runnable, AgentComponent {

    private static final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();

    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * Read once when the instance is built, so a later log level change does not switch this
     * instance's debug logging or sample duration recording on or off.
     */
    private final boolean debugEnabled = logger.isDebugEnabled();
    /**
     * Static, so one setEnabled call affects every instance.
     */
    private static final AtomicBoolean enabled = new AtomicBoolean(true);

    public static void setEnabled(boolean en) {
        enabled.set(en);
    }

    public static boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Registered handlers, built with a bound of 500; run iterates it without holding the monitor
     * that register and unregister use.
     */
    private final BoundedCollection<CallStackSampler2> pending =
            new BoundedCollection<CallStackSampler2>(1000 / 2);

    private static final int NANOS_PER_MILLI = 1000000;

    private ScheduledTask scheduledTask;

    public synchronized void register(CallStackSampler2 handler, EventBus eventBus, int intervalInMillis) {
        pending.add(handler);

        if (debugEnabled) {
            logger.debug(SCHEDULED_THREAD_POOL_METHOD_SIGNATURE + handler.getContext());
        }

        // Only the move from zero to one handler schedules the task, with the interval as both
        // first delay and period. Later registrations share that task, their interval is not used,
        // and intervalMs keeps the first one.
        if (pending.size() == 1) {
            //we only create the task when there is a single registration. 
            scheduledTask = eventBus.schedule(this, intervalInMillis, intervalInMillis, AgentTimeUnit.MILLISECONDS);
            intervalMs = intervalInMillis;
            return;
        }

        // Reached for a second or later handler; a null task here means no run will sample it.
        if (scheduledTask == null) {
            logger.warn(SCHEDULE_THREAD_POOL_TASK_NOT_SCHEDULED_MESSAGE);
        }
    }

    public synchronized void unregister(CallStackSampler2 handler, EventBus eventBus) {
        pending.remove(handler); //no error checking

        if (debugEnabled) {
            logger.debug(UNREGISTERED_MESSAGE + handler.getContext());
        }
        // The last handler has left: cancel the task, detach it from the bus and clear the
        // reference so the next register schedules afresh.
        if (pending.size() == 0) {
            scheduledTask.cancel(false);
            eventBus.remove(this);
            scheduledTask = null;
            return;
        }

        if (scheduledTask == null) {
            logger.warn(SCHEDULE_THREAD_POOL_TASK_NOT_CANCELLED_MESSAGE);
        }
    }

    public void run() {
        // Nothing registered, so the cycle does no locking or thread info work.
        if (pending.size() == 0) {
            return;
        }

        if (logger.isTraceEnabled()) {
            logger.trace(STATUS_MESSAGE + pending.size());
        }

        HashMap<Long, CallStackSampler2> toSample = new HashMap<Long, CallStackSampler2>();
        startTime = AgentIdentity.currentTime();
        // Read once so every sample of this cycle carries the same flag even if setEnabled runs
        // meanwhile.
        boolean en = enabled.get();
        // The finally block unlocks every collected handler even if fetching or storing stacks
        // throws.
        try {
            collectStacks(toSample);

            if (logger.isTraceEnabled()) {
                logger.trace(SAMPLED_COUNT_MESSAGE + toSample.size());
            }

            if (toSample.size() > 0) {
                //fetch the thread info
                long[] tids = new long[toSample.size()];
                int idx = 0;
                // Both loops walk the same unmodified HashMap, so they visit keys in the same
                // order, and getThreadInfo returns its array in the order of the ids. For example,
                // if keys come out as 7 then 3, tids[0] and threadInfos[0] both belong to handler
                // 7.
                for (Long threadId : toSample.keySet()) {
                    tids[idx++] = toSample.get(threadId).getContext().getThread().getId();
                }

                long before = AgentIdentity.currentTime();
                // Integer.MAX_VALUE asks for the full stack depth; before and after bracket this
                // one call for the duration record.
                ThreadInfo[] threadInfos = threadMxBean.getThreadInfo(tids, Integer.MAX_VALUE);
                long after = AgentIdentity.currentTime();

                idx = 0;
                for (Long threadId : toSample.keySet()) {
                    //store
                    CallStackSampler2 sampler = toSample.get(threadId);
                    StackTraceElement[] sts = threadInfos[idx].getStackTrace();
                    Snapshot.CpuTimeCapture captureCpuTimeAt = sampler.getCpuTimeCapture();

                    long tcpu = 0;
                    if (captureCpuTimeAt == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
                        // Thread CPU time is in nanoseconds, and integer division gives
                        // milliseconds: 2,500,000 becomes 2. Other capture modes leave it at 0.
                        tcpu = threadMxBean.getThreadCpuTime(tids[idx]) / 1000000;
                    }
                    // Every sample of the cycle is stamped with the same before time.
                    BlockedCallStackSample cst = new BlockedCallStackSample(
                            before, sts, null, threadInfos[idx], tcpu, captureCpuTimeAt, en);
                    sampler.addSnapshot(cst);
                    if (debugEnabled) {
                        sampler.recordSampleDuration(before, after);
                    }
                    idx++;
                }
            }

        } finally {
            releaseSamples(toSample);
        }
    }

    /**
     * Locks every registered handler that can be sampled and adds it to the map.
     *
     * @param toSample incoming map to add to.
     */
    private void collectStacks(HashMap<Long, CallStackSampler2> toSample) {
        //we have things to do
        //collect the call stack from each registered thread
        for (CallStackSampler2 handler : pending) {
            // b marks a lock the finally block must release. It is cleared once the handler is in
            // the map, because releaseSamples unlocks it later. When canSample is false or a
            // RuntimeException is caught, b stays true and the handler is absent, so it is
            // unlocked at once. An Error is handled the same way and then rethrown, ending the
            // loop.
            boolean b = false;
            try {
                // Waits up to the poll interval; a handler whose lock is not obtained is skipped
                // this cycle and not unlocked.
                b = handler.awaitLock(SnapshotService4.getPollInterval());
                if (b) {
                    try {
                        if (!handler.canSample()) {
                            continue;
                        }
                        toSample.put(handler.id, handler);
                        b = false;
                    } catch (Error e1) {
                        //remove it from the map so we don't unlock
                        toSample.remove(handler.id);
                        logger.warn(TRANSACTION_CALL_STACK_HANDLER_PREPARE_ERROR, e1);
                        throw e1;
                    } catch (RuntimeException e) {
                        //remove it from the map so we don't unlock
                        toSample.remove(handler.id);
                        logger.warn(TRANSACTION_CALL_STACK_HANDLER_PREPARE_EXCEPTION, e);
                    }
                }
            } finally {
                //if we didn't get to unlock after preparing
                if (b && !toSample.containsKey(handler.id)) {
                    handler.unlock();
                }
            }
        }
    }

    /**
     * Each handler in the map was locked exactly once by collectStacks, so it is unlocked exactly
     * once here.
     */
    private void releaseSamples(HashMap<Long, CallStackSampler2> toSample) {
        //unlock all we acquired
        for (Long threadId : toSample.keySet()) {
            CallStackSampler2 handler = toSample.get(threadId);
            handler.unlock();
        }
    }

    public boolean isAvailable() {
        return true;
    }

    public String describeStatus() {
        StringBuilder sb = new StringBuilder(toString());
        // startTime stays 0 until the first run. Integer division of the elapsed time by 1000
        // turns 4500 into 4.
        if (startTime > 0) {
            sb.append(String.format(STATUS, (AgentIdentity.currentTime() - startTime) / 1000));
        }
        // Flags that no task is scheduled, as before the first register or after the last
        // unregister.
        if (scheduledTask == null) {
            sb.append(SCHEDULE_TASK_IS_NULL);
        }
        return sb.toString();
    }


    private static final String STATUS = decodeString(toXorChars(""));
    private static final String TRANSACTION_CALL_STACK_HANDLER_PREPARE_ERROR = decodeString(toXorChars(""));
    private static final String TRANSACTION_CALL_STACK_HANDLER_PREPARE_EXCEPTION = decodeString(toXorChars(""));
    private static final String SCHEDULE_TASK_IS_NULL = decodeString(toXorChars(""));
    private static final String SCHEDULED_THREAD_POOL_METHOD_SIGNATURE = decodeString(toXorChars(""));
    private static final String UNREGISTERED_MESSAGE = decodeString(toXorChars(""));
    private static final String STATUS_MESSAGE = decodeString(toXorChars(""));
    private static final String SAMPLED_COUNT_MESSAGE = decodeString(toXorChars(""));
    private static final String SCHEDULE_THREAD_POOL_TASK_NOT_SCHEDULED_MESSAGE = decodeString(toXorChars(""));
    private static final String SCHEDULE_THREAD_POOL_TASK_NOT_CANCELLED_MESSAGE = decodeString(toXorChars(""));

    private long startTime;

    private int intervalMs;


    /**
     * Interval of the registration that created the current task; 0 before any registration.
     */
    public int getIntervalMs() {
        return intervalMs;
    }

    @Override
    public String toString() {
        // The CLASS prefix is followed by Object's class name and hash text.
        StringBuilder sb = new StringBuilder(CLASS);
        sb.append(super.toString());
        return sb.toString();
    }

    private static final String CLASS = decodeString(toXorChars(""));

                        private static char[] toXorChars(String s) { char[] chars2 = s.toCharArray(); if (chars2.length == 1) { char dummy2 = chars2[0];dummy2 ^= 37; chars2[0] = dummy2;} return chars2;}private static String decodeString(char[] chars) {char[] data = chars; int len = data.length; int index = 0; while (index < len) {char c = data[index]; char b; switch ((index) % 5) {case 0: b = (char)109; break;case 1: b = (char)27; break;case 2: b = (char)8; break;case 3: b = (char)58; break; default: b = (char)37; } data[index] = (char)(c ^ b); index++; } return (new String(data)).intern(); }

}
