/*
 * Accumulates per-backend counters in a concurrent map keyed by exit point type and name; each
 * value is a three-slot atomic array holding the call count, the summed milliseconds and the error
 * count. Every recording overload reduces its arguments to one such key and funnels into the first
 * record method, ignoring context, callers, node, snapshot and async parameters. The overloads
 * differ only in how the name part is formed. getExitCallMetric exposes the live array, get copies
 * its values, and flush empties the map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Call counts, total time and error counts of exit calls, by exit point type and backend, of one business
 * transaction or of the whole application.
 */
public class ExitCallStats {

    /**
     * Slot indices into each counter array, which is created with length 3 to fit them.
     */
    private static final int CALLS = 0;
    private static final int TIME = 1;
    private static final int ERRORS = 2;

    private final ConcurrentHashMap<String, AtomicLongArray> stats = new ConcurrentHashMap<String, AtomicLongArray>();

    public void record(TransactionExitPointType type, String name, int duration, boolean error) {
        // A plain lookup first, then putIfAbsent, so two threads creating the same key share
        // whichever array won the race and no counts land in a discarded one.
        AtomicLongArray entry = stats.get(key(type, name));
        if (entry == null) {
            AtomicLongArray created = new AtomicLongArray(3);
            entry = stats.putIfAbsent(key(type, name), created);
            if (entry == null) {
                entry = created;
            }
        }
        entry.incrementAndGet(CALLS);
        // TIME sums into a long; for example, calls of 10, 20 and 30 ms leave CALLS at 3 and TIME
        // at 60.
        entry.addAndGet(TIME, duration);
        if (error) {
            entry.incrementAndGet(ERRORS);
        }
    }

    public void record(String component, TransactionExitPointType type, String name, boolean snapshotEnabled,
                       int duration, boolean error, boolean detailed) {
        // The component, when present, takes the place of the name; component db1 with name orders
        // is counted under the type followed by /db1.
        record(type, component != null ? component : name, duration, error);
    }

    public void recordExitCall(TransactionContext2 context, String component, TransactionExitPointType type,
                               String name, List callers, boolean snapshotEnabled, int duration, boolean error,
                               boolean detailed, TransactionNode node, boolean async) {
        record(type, component != null ? component : name, duration, error);
    }

    public void recordExitCall(TransactionContext2 context, String component, TransactionExitPointType type,
                               String name, TransactionContext3 entryPoint, boolean snapshotEnabled, int duration,
                               boolean error, boolean detailed, TransactionNode node, boolean async) {
        record(type, component != null ? component : name, duration, error);
    }

    public void recordExitCall(TransactionContext2 context, List callers, String component,
                               TransactionExitPointType type, String name, boolean snapshotEnabled, int duration,
                               boolean error, boolean detailed, TransactionNode node, boolean async) {
        record(type, component != null ? component : name, duration, error);
    }

    public void recordExitCall(TransactionContext2 context, ExitCallInfo call, TransactionExitPointType type,
                               String name, List callers, boolean snapshotEnabled, int duration, boolean error,
                               boolean detailed, TransactionNode node, boolean async) {
        // String.valueOf lets the call's toString decide which counter it joins, and a null call
        // counts under the text null.
        record(type, String.valueOf(call), duration, error);
    }

    public void recordCustomExitCall(TransactionContext2 context, String component, TransactionExitPointType type,
                                     List callers, String name, boolean snapshotEnabled, int duration, boolean error,
                                     boolean detailed, TransactionNode node, boolean async) {
        // Component and name are joined with a slash, giving type/component/name; a null component
        // becomes the text null.
        record(type, component + '/' + name, duration, error);
    }

    public void recordCustomExitCall(TransactionContext2 context, ExitCallInfo call, TransactionExitPointType type,
                                     List callers, String name, boolean snapshotEnabled, int duration, boolean error,
                                     boolean detailed, TransactionNode node, boolean async) {
        record(type, call + "/" + name, duration, error);
    }

    /** Records a call the agent's API timed, to the component of the given id. */
    public void recordExitCall(BusinessTransaction2 transaction, int duration, long componentId,
                               TransactionExitPointType type, long startTime, boolean error, boolean synchronous,
                               boolean flagged) {
        // The numeric component id stands in for the name; start time and the synchronous and
        // flagged flags leave the counters alone.
        record(type, String.valueOf(componentId), duration, error);
    }

    /** The call count, total time and error count kept for the backend (by its name where it has none), made on first use. */
    public AtomicLongArray getExitCallMetric(String component, TransactionExitPointType type, List callers, String name,
                                             boolean async, ExitCallInfo call) {
        String key = key(type, component != null ? component : name);
        AtomicLongArray entry = stats.get(key);
        if (entry == null) {
            AtomicLongArray created = new AtomicLongArray(3);
            entry = stats.putIfAbsent(key, created);
            if (entry == null) {
                entry = created;
            }
        }
        // The live array is returned, so a caller's updates change the stored counts directly.
        return entry;
    }

    /** @return the call count, total time and error count recorded for the backend, or null */
    public long[] get(TransactionExitPointType type, String name) {
        AtomicLongArray entry = stats.get(key(type, name));
        // The three slots are read one at a time into a new array, so later recording does not
        // change the returned values.
        return entry == null ? null : new long[] {entry.get(CALLS), entry.get(TIME), entry.get(ERRORS)};
    }

    /** Starts the counts anew. */
    public void flush() {
        // Clearing the map detaches arrays that getExitCallMetric already handed out; later
        // updates to them reach no stored entry.
        stats.clear();
    }

    private static String key(TransactionExitPointType type, String name) {
        // The type's string form, a slash, then the name; a null type or name shows as the text
        // null.
        return type + "/" + name;
    }
}
