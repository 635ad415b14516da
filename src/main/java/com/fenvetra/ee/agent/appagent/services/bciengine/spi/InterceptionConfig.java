/*
 * Maps each slot index to the interceptors bound there, and is built for concurrent use. Adding
 * creates the slot's entry on first use and then appends to it. Reading returns a snapshot array
 * of the slot's interceptors.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The interceptors bound at each interception slot of the instrumented methods, by slot index. */
public class InterceptionConfig {

    private final ConcurrentHashMap<Integer, MethodEntry> entries = new ConcurrentHashMap<Integer, MethodEntry>();

    public void addInterceptor(int index, InterceptorHolder holder) {
        // Reads first so that the usual case, an existing entry, creates no object.
        MethodEntry entry = entries.get(index);
        if (entry == null) {
            MethodEntry created = new MethodEntry();
            // If another thread stored an entry between the get and this call, putIfAbsent returns
            // that entry and the one created here is dropped. Both threads then append to the same
            // list.
            entry = entries.putIfAbsent(index, created);
            if (entry == null) {
                entry = created;
            }
        }
        entry.holders.add(holder);
    }

    /** The interceptors of the slot; an entry without interceptors when none was bound there. */
    public MethodEntry getMethodEntry(int index) {
        MethodEntry entry = entries.get(index);
        // The fresh entry is not stored in the map, so interceptors added to that slot later never
        // appear through it.
        return entry == null ? new MethodEntry() : entry;
    }

    public static class MethodEntry {

        private final CopyOnWriteArrayList<InterceptorHolder> holders = new CopyOnWriteArrayList<InterceptorHolder>();

        public InterceptorHolder[] getInterceptorHolders() {
            // toArray on the copy-on-write list gives a snapshot: holders added later do not show
            // up in it, and an empty slot gives an array of length zero.
            return holders.toArray(new InterceptorHolder[0]);
        }
    }
}
