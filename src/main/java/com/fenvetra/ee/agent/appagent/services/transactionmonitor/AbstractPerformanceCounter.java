/*
 * Tracks one measured item: an id that durations are measured from, an optional label, an end
 * clock that only moves forward, an atomic int counter and a one-shot toggle. Callers record end
 * times through updateEnd and read them back with getDuration. They change the counter with
 * adjustCounter, drain it with pollCounter, and claim the toggle once through enable. Subclasses
 * supply the logger and class name used in debug and error output, and implement reportMetrics.
 * getSkewedAge treats the label as a creation time and compares it with the current time after
 * conversion by the configuration channel's skew handler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractPerformanceCounter {

    protected final long id;

    /**
     * Holds the latest end time; it starts at -1, which getDuration reads as no end recorded yet.
     */
    protected final com.fenvetra.ee.util.spi.LongCounter clock;

    protected final com.fenvetra.ee.util.javaspecific.AtomicIntValue counter;

    protected final com.fenvetra.ee.util.spi.ToggleFlag toggle;

    protected final String label;

    private final IConfigurationChannel configChannel;

    private volatile int flags;

    private static final String[] strings = {
            xorDecode(""),
            xorDecode(""),
            xorDecode("")
    };

    protected AbstractPerformanceCounter(long id, String label, IConfigurationChannel channel) {
        this(id, label, channel, 0);

    }

    /**
     * initialValue seeds the counter, and the three-argument constructor passes 0; the toggle
     * always starts off.
     */
    protected AbstractPerformanceCounter(long id, String label, IConfigurationChannel channel, int initialValue) {
        this.id = id;
        this.label = label;
        clock = new com.fenvetra.ee.util.spi.LongCounter(-1L);
        counter = new com.fenvetra.ee.util.javaspecific.AtomicIntValue(initialValue);
        toggle = new com.fenvetra.ee.util.spi.ToggleFlag(false);
        this.configChannel = channel;

    }

    /**
     * Returns the start timestamp of this performance counter.
     */
    public long getId() {
        return id;
    }

    /**
     * Measures from id to the recorded end, e.g. id 1000 and end 1250 give 250; the result stays
     * -1 until updateEnd has stored a time.
     */
    public long getDuration() {
        if (clock.get() == -1) return -1;
        return clock.get() - id;
    }

    /**
     * Keeps the largest time seen, so an end time that arrives out of order cannot shorten the
     * duration; any time above the initial -1 replaces it.
     */
    public void updateEnd(long endTimeMillis) {
        if (endTimeMillis > clock.get()) {
            clock.set(endTimeMillis);
        }
    }

    public void adjustCounter(int delta) {
        counter.add(delta);
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) logger.debug(String.format(strings[0], delta, getClassName(), this));
    }

    public int getCounterValue() {
        return counter.getValue();
    }

    /**
     * The compare-and-set returns true to exactly one caller, the one that turns the toggle on;
     * concurrent or later callers get false while it stays on.
     */
    public boolean enable() {
        return toggle.compareAndSet(false, true);
    }

    /**
     * Returns the label associated with the performance counter, or null if none was specified.
     */
    public String getLabel() {
        return label;
    }

    /**
     * A null label, or one that Long.parseLong rejects, yields -1, and a parse failure is logged;
     * e.g. "1700" gives 1700 and "abc" gives -1.
     */
    public long getNumericLabel() {
        long result = -1l;
        if (label != null) {
            try {
                result = Long.parseLong(label);
            } catch (NumberFormatException e) {
                getLogger().error(String.format(strings[1], e, label), e);
            }
        }
        return result;
    }

    /**
     * Treats the numeric label as a creation time in server time; e.g. a skew-converted now of
     * 5000 and a label of 4200 give 800, while a negative or unparseable label gives -1.
     */
    public long getSkewedAge() {
        long bornedAt = getNumericLabel();
        if (bornedAt >= 0) {
            return configChannel.getSkewHandler().toServerTime(com.fenvetra.ee.util.Clock.now()) - bornedAt;
        }
        return -1L;
    }

    public boolean isToggled() {
        return toggle.get();
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public abstract String getClassName();

    public abstract Logger getLogger();

    // resets the counter to zero; returns -1 if it was already zero
    public int pollCounter() {
        // With AgentFlags.loopGuard off this is 0: the loop retries the compare-and-set until it
        // either clears a non-zero value or sees zero. With it on, the body runs once and makes a
        // single attempt even when the value is already zero. It then returns 0 only if that
        // attempt succeeded.
        int cleaningClockCounter = AgentFlags.loopGuard ? 1 : 0;
        int res = -1;

        if (counter != null) {
            do {
                int value = counter.get();
                if (value == 0 && cleaningClockCounter == 0) {
                    return res;
                }
                if (counter.compareAndSet(value, 0)) {
                    res = 0;
                    if (cleaningClockCounter == 0) {
                        return res;
                    }
                }
            } while (cleaningClockCounter == 0);
        }
        return res;
    }

    public abstract long reportMetrics(MetricReporter cugms, ExitPointMetricsRecorder cugdms, AgentContext cug, TransactionContext2 cugs);

    @Override
    public String toString() {
        return String.format(strings[2], id, label != null ? label : "", clock.get(),
                Boolean.toString(toggle.get()), counter.get());
    }

    // strings are stored XOR-encoded
    private static String xorDecode(String s) {
        // Each character is XORed with one of five keys, chosen by its index mod 5, and the result
        // is interned so equal strings share one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
