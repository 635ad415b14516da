/*
 * Holds a clock difference in milliseconds as a direction flag plus an unsigned size, so callers
 * read the sign and the size separately.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.ComponentKey;

/**
 * A signed offset between two clocks, in milliseconds: its direction and its size.
 */
public final class ClockOffset {

    private final boolean positive;
    private final ComponentKey amount;

    public ClockOffset(long millis) {
        // Zero counts as positive.
        this.positive = millis >= 0L;
        this.amount = new ComponentKey(Math.abs(millis));
    }

    public boolean isPositive() {
        return positive;
    }

    public ComponentKey getAmount() {
        return amount;
    }
}
