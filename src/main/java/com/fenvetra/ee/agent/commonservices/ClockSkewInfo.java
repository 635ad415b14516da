/*
 * An immutable skew value made of a known flag, a direction flag and a size in milliseconds. The
 * direction is kept apart from the size, and all three are fixed at construction.
 */
package com.fenvetra.ee.agent.commonservices;

/**
 * The difference between this host's clock and the controller's clock.
 */
public class ClockSkewInfo {

    /** Whether the skew has been measured. */
    public final boolean skewKnown;

    /** Whether the controller's clock is ahead of this host's clock. */
    public final boolean skewAhead;

    /** The size of the difference in milliseconds. */
    public final long skewMillis;

    public ClockSkewInfo(boolean skewKnown, boolean skewAhead, long skewMillis) {
        this.skewKnown = skewKnown;
        this.skewAhead = skewAhead;
        this.skewMillis = skewMillis;
    }
}
