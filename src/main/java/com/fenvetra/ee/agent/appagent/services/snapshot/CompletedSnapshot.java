/*
 * Pairs a tracker with a hold time measured from construction, which is taken as the moment of
 * completion.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * A snapshot session of a business transaction that ran out of its limits: it is held for the given number of
 * minutes from when it completed.
 */
public class CompletedSnapshot {
    private final ThresholdTracker tracker;
    private final int holdMinutes;
    private final long completedAt;

    public CompletedSnapshot(ThresholdTracker tracker, int holdMinutes) {
        this.tracker = tracker;
        this.holdMinutes = holdMinutes;
        this.completedAt = System.currentTimeMillis();
    }

    public ThresholdTracker getTracker() {
        return tracker;
    }

    public boolean isExpired(long now) {
        // Example: with holdMinutes 2, the snapshot expires once now is 120000 ms or more past
        // completedAt; the long literal keeps the product from int overflow.
        return now - completedAt >= holdMinutes * 60000L;
    }

    @Override
    public String toString() {
        return tracker + " held " + holdMinutes + " min";
    }
}
