/*
 * Keeps one thread's health figures: for each health metric an elapsed-time counter and a
 * call-count counter, both indexed by metric, plus a start mark for a measurement in progress.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * One thread's health figures: per metric the elapsed nanoseconds and the call count.
 */
class ThreadMetricsHolder {
    /**
     * Holds the start time of the measurement under way, for working out the elapsed time when it
     * ends.
     */
    final StartMark cache = new StartMark();
    /**
     * Both arrays have one slot per METRIC value, so the same index addresses a metric's time and
     * its count.
     */
    final Counter[] elapsedTimes = newCounters();
    final Counter[] callCounts = newCounters();

    private static Counter[] newCounters() {
        Counter[] counters = new Counter[ProxyHealthDataHolder.METRIC.values().length];
        for (int i = 0; i < counters.length; i++) {
            // Every slot is filled up front, so adding to a metric never finds a null counter.
            counters[i] = new Counter();
        }
        return counters;
    }

    static class StartMark {
        long startTime;
    }

    static class Counter {
        volatile long value;

        void add(long amount) {
            value += amount;
        }

        void increment() {
            value++;
        }
    }
}
