/*
 * addSample and getGrowth share the window under the object's lock, so sampling and reading may
 * run on different threads.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.ArrayDeque;

/**
 * The recent sizes of a tracked object (or counts of a class), to tell whether it keeps growing: the
 * growth is the rise over the kept samples when no sample fell, and 0 otherwise.
 */
public class ObjectCountTracker {

    private final String label;
    private final int window;
    private final AgentLogger logger;
    private final ArrayDeque<Long> values = new ArrayDeque<Long>();

    public ObjectCountTracker(String label, int window, AgentLogger logger) {
        this.label = label;
        // A window below 2 could never yield growth, so it is raised to 2.
        this.window = Math.max(window, 2);
        this.logger = logger;
    }

    public String getLabel() {
        return label;
    }

    public synchronized void addSample(long time, long value) {
        values.addLast(value);
        // Drops the oldest sample once the window is over its size, so only the most recent
        // samples are kept.
        if (values.size() > window) {
            values.removeFirst();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(label + " at " + time + ": " + value);
        }
    }

    public void record(long time, long value) {
        addSample(time, value);
    }

    public synchronized long getGrowth() {
        if (values.size() < 2) {
            return 0L;
        }
        // Starting below every long means the first sample can never count as a fall.
        long previous = Long.MIN_VALUE;
        for (long v : values) {
            if (v < previous) {
                return 0L;
            }
            previous = v;
        }
        // For samples 3, 5, 5, 9 the growth is 6; for 3, 7, 5, 9 it is 0, because 5 fell.
        return values.getLast() - values.getFirst();
    }
}
