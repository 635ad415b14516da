/*
 * Each setter changes this builder and returns it, so calls chain; build hands the gathered
 * options, key reference type, size and listener to a new ReferenceCache.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ObjectListener;
import com.fenvetra.ee.util.collections.ReferenceCache;

import java.util.EnumSet;

/**
 * Builds the agent's caches. The name, category, type, description, owner and services only label the
 * cache; options, key reference, capacity (or max size) and listener shape it.
 */
public class CacheBuilder {

    /**
     * withOptions keeps the set it is given, not a copy, so later changes to that EnumSet show in
     * every later build.
     */
    private EnumSet<ConcurrentReferenceHashMap.Option> options = EnumSet.noneOf(ConcurrentReferenceHashMap.Option.class);
    private ConcurrentReferenceHashMap.ReferenceType keyType = ConcurrentReferenceHashMap.ReferenceType.STRONG;
    /**
     * Stays 0 if no capacity method is called.
     */
    private int maxSize;
    private ObjectListener listener;

    public CacheBuilder withOptions(EnumSet<ConcurrentReferenceHashMap.Option> options) {
        this.options = options;
        return this;
    }

    public CacheBuilder options(EnumSet<ConcurrentReferenceHashMap.Option> options) {
        return withOptions(options);
    }

    /**
     * withCapacity, capacity and withMaxSize all write maxSize, so the last call wins:
     * withCapacity(100).withMaxSize(50) builds with 50.
     */
    public CacheBuilder withCapacity(int capacity) {
        this.maxSize = capacity;
        return this;
    }

    /** How keys are held, by {@link ConcurrentReferenceHashMap.ReferenceType} name in any case; another name keeps the default. */
    public CacheBuilder keyReference(String type) {
        // The loop does not stop at a match, but enum names are unique so at most one matches; a
        // null type matches none, since equalsIgnoreCase(null) is false.
        for (ConcurrentReferenceHashMap.ReferenceType t : ConcurrentReferenceHashMap.ReferenceType.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                keyType = t;
            }
        }
        return this;
    }

    /** Values are always held strongly. */
    public CacheBuilder valueReference(String type) {
        return this;
    }

    public CacheBuilder capacity(int capacity) {
        return withCapacity(capacity);
    }

    public CacheBuilder withMaxSize(int maxSize) {
        return withCapacity(maxSize);
    }

    public CacheBuilder withListener(ObjectListener listener) {
        this.listener = listener;
        return this;
    }

    public CacheBuilder withName(String name) {
        return this;
    }

    public CacheBuilder withCategory(String category) {
        return this;
    }

    public CacheBuilder withType(String type) {
        return this;
    }

    public CacheBuilder withDescription(String description) {
        return this;
    }

    public CacheBuilder withOwner(Object owner) {
        return this;
    }

    public CacheBuilder withServices(Object services) {
        return this;
    }

    public <K, V> ReferenceCache<K, V> build() {
        // Each build makes a new cache from the current settings, so one builder can build
        // several.
        return new ReferenceCache<K, V>(options, keyType, maxSize, listener);
    }
}
