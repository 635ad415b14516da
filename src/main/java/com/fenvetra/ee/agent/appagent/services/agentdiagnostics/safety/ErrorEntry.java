/*
 * Counters are keyed by a BatchEntry built from the id; record adds one occurrence, and reported
 * latches once a count passes the break limit while breaking is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

/**
 * The occurrences of one error, counted per batch. An error that went past the break limit is reported through the
 * break path and no longer among the ordinary diagnostics.
 */
class ErrorEntry {
    private final ConcurrentKeyedMap<BatchEntry, ErrorCounter> counters = new ConcurrentKeyedMap<BatchEntry, ErrorCounter>();
    private volatile boolean reported;

    ConcurrentKeyedMap<BatchEntry, ErrorCounter> getCounters() {
        return counters;
    }

    // Counts one occurrence in the batch and gives the batch's count.
    int record(int id, int warnLimit, int breakLimit, ErrorBudgetService service) {
        BatchEntry batchEntry = new BatchEntry(id);
        ErrorCounter counter = counters.get(batchEntry);
        if (counter == null) {
            ErrorCounter created = new ErrorCounter();
            // Two threads may both create a counter, but only the one that putIfAbsent stored is
            // used, and a null result means this thread's counter was stored, so no occurrence is
            // lost.
            counter = counters.putIfAbsent(batchEntry, created);
            if (counter == null) {
                counter = created;
            }
        }
        int count = counter.increment();
        // A limit of -1 never trips. With a limit of 100, the 101st occurrence in a batch sets
        // reported, and it is only ever set to true.
        if (breakLimit != -1 && count > breakLimit && service.isBreakEnabled()) {
            reported = true;
        }
        return count;
    }

    boolean isReported() {
        return reported;
    }

    boolean hasErrors() {
        // True as soon as any batch has a positive count.
        for (ErrorCounter counter : counters.values()) {
            if (counter.getStats().getCount() > 0) {
                return true;
            }
        }
        return false;
    }
}
