/*
 * Keeps custom exit point definitions, per-flag binding entries and per-flag snapshot holders in
 * static collections, so every registry instance and the static helpers share one set of state.
 * updateDefinitions replaces the definitions wholesale and then asks the instrumentation context
 * to apply the changes; reset clears the definitions and resets each holder, but leaves entries
 * and holders in their maps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The custom exit points the controller defines: their definitions, the bindings that instrument each of them
 * (by the flag their interceptor is wrapped with) and the snapshot state kept for each.
 */
public class CustomExitPointRegistry {

    /** The bindings of one custom exit point. */
    public static class Entry {
        private final List<InterceptorBinding> bindings = new CopyOnWriteArrayList<InterceptorBinding>();

        public List<InterceptorBinding> getBindings() {
            return bindings;
        }
    }

    /**
     * Copy-on-write, so readers can iterate while the definitions are being replaced.
     */
    private static final List<CustomExitPointDefinition> definitions = new CopyOnWriteArrayList<CustomExitPointDefinition>();
    private static final ConcurrentMap<Integer, Entry> entries = new ConcurrentHashMap<Integer, Entry>();
    private static final ConcurrentMap<Integer, TransactionSnapshotHolder> holders = new ConcurrentHashMap<Integer, TransactionSnapshotHolder>();

    private final InstrumentationContext instrumentationContext;

    public CustomExitPointRegistry(InstrumentationContext instrumentationContext, ServiceContext2 serviceContext) {
        this.instrumentationContext = instrumentationContext;
    }

    public static void register(CustomExitPointDefinition definition) {
        definitions.add(definition);
    }

    public static List<CustomExitPointDefinition> getDefinitions() {
        // Returns a copy, so callers cannot change the registry through it.
        return new ArrayList<CustomExitPointDefinition>(definitions);
    }

    public static Entry lookup(int flag) {
        Entry entry = entries.get(flag);
        if (entry == null) {
            Entry created = new Entry();
            // putIfAbsent settles a race: if another thread stored an entry first, that entry is
            // returned and the one just made is dropped, so one flag always maps to one entry.
            entry = entries.putIfAbsent(flag, created);
            if (entry == null) {
                entry = created;
            }
        }
        return entry;
    }

    public static Map<Integer, TransactionSnapshotHolder> getHolders() {
        return holders;
    }

    public void updateDefinitions(Collection<CustomExitPointDefinition> newDefinitions) {
        // Cleared first, so a null collection leaves no definitions at all.
        definitions.clear();
        if (newDefinitions != null) {
            definitions.addAll(newDefinitions);
        }
        // Called only after the list holds the new definitions.
        instrumentationContext.applyChanges();
    }

    public void reset() {
        definitions.clear();
        for (TransactionSnapshotHolder holder : holders.values()) {
            holder.reset();
        }
    }
}
