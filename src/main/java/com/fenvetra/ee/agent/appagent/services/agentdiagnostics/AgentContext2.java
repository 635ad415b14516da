/*
 * Counts come from the reference registry; flush stores them as the baseline that collect compares
 * against, and both methods are synchronized so a flush cannot interleave with a report.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the number of live objects the agent keeps track of, by class, one class a line with the change since
 * the counts were last flushed.
 */
class AgentContext2 {

    private final Map<Class<?>, Integer> flushed = new HashMap<Class<?>, Integer>();

    synchronized String collect() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Class<?>, Integer> entry : count().entrySet()) {
            Integer before = flushed.get(entry.getKey());
            // A class that was absent at the last flush counts from 0. With 7 now and 4 at the
            // flush the line is "<name> 7 +3"; with 2 now and 5 at the flush it shows -3, and the
            // minus sign comes from the number itself.
            int change = entry.getValue().intValue() - (before == null ? 0 : before.intValue());
            builder.append(entry.getKey().getName()).append(' ').append(entry.getValue())
                    .append(' ').append(change >= 0 ? "+" : "").append(change).append('\n');
        }
        return builder.toString();
    }

    synchronized void flush() {
        flushed.clear();
        flushed.putAll(count());
    }

    /**
     * Each count is the size of a copy of a weak map, so objects that have already been collected
     * no longer count and a count can fall.
     */
    private static Map<Class<?>, Integer> count() {
        Map<Class<?>, Integer> counts = new HashMap<Class<?>, Integer>();
        for (Map.Entry<Class<?>, ReferenceHolder<ReferencedObject>> entry : ReferenceRegistry.instance().snapshot().entrySet()) {
            counts.put(entry.getKey(), Integer.valueOf(entry.getValue().references().size()));
        }
        return counts;
    }
}
