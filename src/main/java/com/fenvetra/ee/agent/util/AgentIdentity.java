/*
 * Static factories that return a fresh collection on each call. The exceptions are emptyList,
 * which hands back the shared immutable empty list, and get, which reads the system clock. Several
 * names give the same kind of object: emptyMap, getCurrent, getProperties and getIdentity all
 * return new HashMaps, and newList and current return new ArrayLists.
 */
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
        // ConcurrentHashMap rejects null keys and values with NullPointerException.
        return new ConcurrentHashMap<K, V>();
    }

    /** A new, modifiable map. */
    public static <K, V> Map<K, V> emptyMap() {
        return new HashMap<K, V>();
    }

    public static <E> List<E> emptyList() {
        // Unlike the maps here, this list is immutable, so add throws.
        return Collections.emptyList();
    }

    public static <E> List<E> newList() {
        return new ArrayList<E>();
    }

    /** A new list, e.g. for the names a match result collects. */
    public static <E> List<E> current() {
        return new ArrayList<E>();
    }

    /** A new, modifiable map. */
    public static <K, V> Map<K, V> getCurrent() {
        return new HashMap<K, V>();
    }

    /** A new, modifiable map of properties. */
    public static <K, V> Map<K, V> getProperties() {
        return new HashMap<K, V>();
    }

    /** A new, modifiable map, e.g. for the properties of an event. */
    public static <K, V> Map<K, V> getIdentity() {
        return new HashMap<K, V>();
    }

    /** The current time in milliseconds, to bring time-bucketed aggregates up to date before they are added to. */
    public static long get() {
        return System.currentTimeMillis();
    }
}
