package com.fenvetra.ee.agent.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Factories for the collections the agent's per-request code starts from. */
public final class AgentIdentity {

    private AgentIdentity() {
    }

    /** A map safe for concurrent use. */
    public static <K, V> Map<K, V> createMap() {
        return new ConcurrentHashMap<K, V>();
    }

    /** A new, modifiable map. */
    public static <K, V> Map<K, V> emptyMap() {
        return new HashMap<K, V>();
    }

    public static <E> List<E> emptyList() {
        return Collections.emptyList();
    }

    public static <E> List<E> newList() {
        return new ArrayList<E>();
    }
}
