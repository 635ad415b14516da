/*
 * A LongCounter with two pairs of names for the one value it holds: getValue and getPeriod both
 * read it, and setValue and setPeriod both write it. It starts at 0 by default.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.LongCounter;

/** A long value (a time, a period or a count) shared between threads. */
public class ClockSource extends LongCounter {

    public ClockSource() {
        this(0L);
    }

    public ClockSource(long initialValue) {
        super(initialValue);
    }

    public long getValue() {
        return get();
    }

    public void setValue(long value) {
        set(value);
    }

    public long getPeriod() {
        return get();
    }

    public void setPeriod(long period) {
        set(period);
    }
}
