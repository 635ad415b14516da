/*
 * Stages limits in a pending map and publishes them on reload by copying it into a volatile
 * current map, so readers never lock and always see either the old or the new limits as a whole.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.EnumMap;
import java.util.Map;

/**
 * The limits of the request counters by type: how many requests may hold a slot at once and how many may take one
 * in a minute. Limits set are taken up at the next reload; a type with none set is not limited.
 */
final class CounterSettings {

    private static final Map<RequestCounter.Type, int[]> pending = new EnumMap<RequestCounter.Type, int[]>(RequestCounter.Type.class);
    private static volatile Map<RequestCounter.Type, int[]> current = new EnumMap<RequestCounter.Type, int[]>(RequestCounter.Type.class);

    private CounterSettings() {
    }

    static synchronized void set(RequestCounter.Type type, int maxActive, int maxQueued) {
        // Index 0 holds maxActive and index 1 holds maxQueued; setting a type again replaces its
        // pair.
        pending.put(type, new int[] { maxActive, maxQueued });
    }

    static synchronized void reload() {
        current = new EnumMap<RequestCounter.Type, int[]>(pending);
    }

    static int maxActive(RequestCounter.Type type) {
        int[] limits = current.get(type);
        // A type missing from the current map gets Integer.MAX_VALUE.
        return limits == null ? Integer.MAX_VALUE : limits[0];
    }

    static int maxQueued(RequestCounter.Type type) {
        int[] limits = current.get(type);
        return limits == null ? Integer.MAX_VALUE : limits[1];
    }
}
