/*
 * Limits how many requests of each of seven kinds the agent takes on, with one shared
 * RequestCounter per kind held in static fields. Callers ask tryAcquire for a slot. It succeeds
 * only while the active count stays within maxActive and the count in the current CounterPool time
 * bucket stays within maxQueued. Reaching the active limit latches an overflow flag, so later
 * calls fail fast. Limits come from CounterSettings and are re-read for all counters by resetAll,
 * while clear and clearAll zero the counts and drop the flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RequestCounter implements AgentSettings
{
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private int maxActive;
    private int maxQueued;
    /**
     * Holds the per-time bucket counters; forTime picks the bucket for a millisecond timestamp,
     * and reset empties them all.
     */
    protected final CounterPool buckets;
    /**
     * Counts slots granted so far; tryAcquire only increments it, and within this class only
     * clear() lowers it, by setting it to zero.
     */
    protected final AtomicCounter activeCount;
    /**
     * Latches true once the active limit is hit and stays true until clear(), making tryAcquire
     * fail without taking the lock.
     */
    private final ToggleFlag overflowed;
    private String name;
    private static final RequestCounter slow;
    private static final RequestCounter stall;
    private static final RequestCounter abandoned;
    private static final RequestCounter error;
    private static final RequestCounter diagnostic;
    private static final RequestCounter throwable;
    private static final RequestCounter hotspot;
    private static final String[] STRINGS;

    public enum Type { SLOW, STALL, ABANDONED, ERROR, DIAGNOSTIC, THROWABLE, HOTSPOT }

    /**
     * Reloads the settings first so that each configure call reads the new limits, and is
     * synchronized so two reloads cannot interleave their per-type writes.
     */
    public static synchronized void resetAll() {
        CounterSettings.reload();
        RequestCounter.slow.configure(RequestCounter.Type.SLOW);
        RequestCounter.stall.configure(RequestCounter.Type.STALL);
        RequestCounter.abandoned.configure(RequestCounter.Type.ABANDONED);
        RequestCounter.error.configure(RequestCounter.Type.ERROR);
        RequestCounter.diagnostic.configure(RequestCounter.Type.DIAGNOSTIC);
        RequestCounter.throwable.configure(RequestCounter.Type.THROWABLE);
        RequestCounter.hotspot.configure(RequestCounter.Type.HOTSPOT);
    }

    public RequestCounter(final RequestCounter.Type type) {
        this(type, AgentConfiguration.getScheduler());
    }

    public RequestCounter(final RequestCounter.Type type, final Scheduler scheduler) {
        this.buckets = new CounterPool();
        this.activeCount = new BoundedCounter(0);
        this.overflowed = new DefaultToggleGate(false);
        this.name = EnumUtil.nameOf(type, type);
        // Limits must be set before the scheduled task can run; the task is first run 60 seconds
        // after construction and then every 60 seconds.
        this.configure(type);
        scheduler.schedule(new ResetTask(this), 60L, 60L, AgentTimeUnit.SECONDS);
    }

    /**
     * The diagnostic counter comes from the running agent rather than a new instance, so resetAll
     * and clearAll act on the agent's own counter.
     */
    protected static RequestCounter forType(final RequestCounter.Type type) {
        return AgentBootstrap.getAgent().getRequestCounter(type);
    }

    private void configure(final RequestCounter.Type type) {
        this.maxActive = CounterSettings.maxActive(type);
        this.maxQueued = CounterSettings.maxQueued(type);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(RequestCounter.STRINGS[5] + this.name + RequestCounter.STRINGS[2]);
        builder.append(RequestCounter.STRINGS[4]).append(this.maxQueued);
        builder.append(RequestCounter.STRINGS[3]).append(this.maxActive);
        builder.append('}');
        return builder.toString();
    }

    /**
     * Any failure while resetting is logged with this counter's toString and not rethrown, so
     * clearAll still goes on to the remaining counters.
     */
    protected void clear() {
        try {
            this.buckets.reset();
            this.activeCount.set(0);
            this.overflowed.set(false);
        }
        catch (Throwable e) {
            RequestCounter.logger.warn(RequestCounter.STRINGS[0] + this);
        }
    }

    public static void clearAll() {
        RequestCounter.slow.clear();
        RequestCounter.stall.clear();
        RequestCounter.abandoned.clear();
        RequestCounter.error.clear();
        RequestCounter.diagnostic.clear();
        RequestCounter.throwable.clear();
        RequestCounter.hotspot.clear();
    }

    public static RequestCounter getSlow() {
        return RequestCounter.slow;
    }

    public static RequestCounter getError() {
        return RequestCounter.error;
    }

    public static RequestCounter getStall() {
        return RequestCounter.stall;
    }

    public static RequestCounter getAbandoned() {
        return RequestCounter.abandoned;
    }

    public static RequestCounter getDiagnostic() {
        return RequestCounter.diagnostic;
    }

    public static RequestCounter getThrowable() {
        return RequestCounter.throwable;
    }

    public static RequestCounter getHotspot() {
        return RequestCounter.hotspot;
    }

    // Takes a slot unless the active limit or the limit of the time bucket is reached;
    // hitting the active limit marks the counter as overflowed.
    public boolean tryAcquire(final long currentTimeMillis) {
        boolean acquired = false;
        // Unlocked check lets an overflowed counter reject at once; the check is repeated under
        // the lock because another thread may have set the flag meanwhile.
        if (!this.overflowed.get()) {
            synchronized (this) {
                check: {
                    if (!this.overflowed.get()) {
                        // With maxActive 10 and 10 slots already granted, 11 > 10 sets the flag,
                        // so this and every later call returns false until clear().
                        if (this.activeCount.get() + 1 > this.maxActive) {
                            this.overflowed.set(true);
                            // When branchFlag is zero, the bucket check is skipped and nothing is
                            // acquired; otherwise the bucket limit is still tested after the flag
                            // is set.
                            if (AgentFlags.branchFlag == 0) {
                                break check;
                            }
                        }
                        final AtomicCounter bucket = this.buckets.forTime(currentTimeMillis);
                        // With maxQueued 5 and a bucket at 5, 6 > 5 rejects the call and leaves
                        // both the bucket and activeCount unchanged, so a rejection never consumes
                        // a slot.
                        if (bucket.get() + 1 <= this.maxQueued) {
                            bucket.increment();
                            this.activeCount.increment();
                            acquired = true;
                        }
                    }
                }
            }
        }
        // Logging is checked first because describe builds a string and reads the current bucket.
        if (RequestCounter.logger.isDebugEnabled()) {
            RequestCounter.logger.debug(RequestCounter.STRINGS[1] + acquired + this.describe(currentTimeMillis));
        }
        return acquired;
    }

    public String describe(final long currentTimeMillis) {
        // Reads activeCount and the bucket without the lock, so the values may be from different
        // moments under concurrent tryAcquire calls.
        return this.name + RequestCounter.STRINGS[9] + this.activeCount.get() + "" + this.maxActive + "" + RequestCounter.STRINGS[7] + this.buckets.forTime(currentTimeMillis).get() + RequestCounter.STRINGS[8] + currentTimeMillis + RequestCounter.STRINGS[6] + this.maxQueued + "";
    }

    public boolean isSaturated() {
        // Equivalent to the tryAcquire limit test for ints: with maxActive 10, a count of 10 is
        // saturated, because one more would give 11 > 10.
        return this.activeCount.get() >= this.maxActive;
    }

    public boolean isOverloaded(final long currentTimeMillis) {
        // Reports overload if the flag is latched, the active limit is reached or the current
        // bucket is full; unlike tryAcquire it changes no state.
        if (!this.overflowed.get()) {
            return this.isSaturated() || this.exceedsLimit(currentTimeMillis);
        }
        return true;
    }

    private boolean exceedsLimit(final long currentTimeMillis) {
        return this.buckets.forTime(currentTimeMillis).get() >= this.maxQueued;
    }

    static {
        // Each counter is built before STRINGS is assigned, so the constructor path must not touch
        // STRINGS.
        slow = new RequestCounter(RequestCounter.Type.SLOW);
        stall = new RequestCounter(RequestCounter.Type.STALL);
        abandoned = new RequestCounter(RequestCounter.Type.ABANDONED);
        error = new RequestCounter(RequestCounter.Type.ERROR);
        diagnostic = forType(RequestCounter.Type.DIAGNOSTIC);
        throwable = new RequestCounter(RequestCounter.Type.THROWABLE);
        hotspot = new RequestCounter(RequestCounter.Type.HOTSPOT);
        // Decoded once when the class loads; toString, clear and tryAcquire depend on these
        // indexes 0 to 9 being set.
        STRINGS = decode(new String[] { "", "", "", "", "", "", "", "", "", "" });
        SnapshotService4.addChangeObserver(new ConfigListener(null));
    }

    // First step of the string decoding: short strings get their first character flipped.
    private static char[] toChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final char[] chars = charArray;
            final int first = 0;
            chars[first] ^= 'J';
        }
        return charArray;
    }

    // XOR-decodes the characters with a repeating five-character key.
    private static String decode(final char[] array) {
        final int length = array.length;
        int index = 0;
        while (length > index) {
            final char[] chars = array;
            final int position = index;
            char ch = chars[position];
            char key = 0;
            // The key cycles with position, so index 7 uses case 2 and index 10 uses case 0 again.
            switch (index % 5) {
                case 0: {
                    key = '[';
                    break;
                }
                case 1: {
                    key = 'e';
                    break;
                }
                case 2: {
                    key = '9';
                    break;
                }
                case 3: {
                    key = 'y';
                    break;
                }
                default: {
                    key = 'J';
                    break;
                }
            }
            chars[position] = (char)(ch ^ key);
            ++index;
        }
        // Overwrites the given array in place and interns the result, so equal decoded strings
        // share one instance.
        return new String(array).intern();
    }

    private static String[] decode(final String[] array) {
        // Builds a new array of the same length, leaving the input strings unchanged because
        // toChars works on a copy of each string's characters.
        final String[] decoded = new String[array.length];
        int index = 0;
        while (decoded.length > index) {
            decoded[index] = decode(toChars(array[index]));
            ++index;
        }
        return decoded;
    }
}
