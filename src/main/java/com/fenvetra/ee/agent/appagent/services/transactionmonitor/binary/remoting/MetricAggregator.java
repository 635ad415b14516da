/*
 * Per-thread flag whose reset() sets the flag instead of clearing it. Both reset() and mark() make
 * isActive true, and only finish() makes it false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/**
 * The state of the correlation reader on the current thread: reset() arms it for the next payload read and
 * finish() disarms it once the payload was taken.
 */
class MetricAggregator extends EntryStateTracker {

    MetricAggregator(Boolean initial) {
        super(initial);
    }

    @Override
    void reset() {
        mark();
    }

    void finish() {
        super.reset();
    }
}
