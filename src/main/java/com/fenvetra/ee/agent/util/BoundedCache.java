/*
 * Every put and putIfAbsent passes through admits first; a refused one returns null and leaves the
 * map as it was. remove and clear report freed room through freed, which ends the full state so
 * the owner is told again at the next filling.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A concurrent map holding at most {@code capacity} entries: a new key past the bound is dropped (or
 * refused, per its {@link BoundsPolicy}). A disabled cache keeps nothing. Under
 * {@link BoundsPolicy#CALL_ACTION_IF_BOUND_EXCEEDED} an enabled owning service is told once the cache is full, and
 * again once a key is removed from the full cache.
 */
public class BoundedCache<K, V> extends ConcurrentKeyedMap<K, V> {

    private static final Logger LOG = Logger.getLogger(BoundedCache.class.getName());

    private final BoundsPolicy policy;
    private final String category;
    private final String name;
    private volatile int capacity;
    private volatile boolean enabled = true;
    private volatile boolean warned;
    private final Object owner;
    private volatile boolean full;

    public BoundedCache(int capacity, BoundsPolicy policy, String category, String name, Object owner) {
        // The superclass gets the bound capped at 64: a bound of 10 passes 10, a bound of 1000
        // passes 64.
        super(Math.min(capacity, 64));
        this.capacity = capacity;
        this.policy = policy;
        this.category = category;
        this.name = name;
        this.owner = owner;
    }

    public BoundedCache(int capacity, BoundsPolicy policy, String category, String name, Object owner, Object config) {
        this(capacity, policy, category, name, owner);
    }

    public BoundedCache(int capacity, BoundsPolicy policy, Object owner, String category, String name) {
        this(capacity, policy, category, name, owner);
    }

    /**
     * With no owner the CALL_ACTION policy never calls anything, since the owner check in admits
     * fails.
     */
    public BoundedCache(int capacity, BoundsPolicy policy, String category, String name) {
        this(capacity, policy, category, name, (Object) null);
    }

    public BoundedCache(int capacity, String category, String name, Object owner) {
        this(capacity, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, category, name, owner);
    }

    public BoundedCache(int capacity, String category, String name) {
        this(capacity, category, name, null);
    }

    public BoundedCache(int initialCapacity, int capacity, String category, String name, Object owner) {
        this(capacity, category, name, owner);
    }

    public BoundedCache(int initialCapacity, int capacity, String category, String name) {
        this(capacity, category, name, null);
    }

    public BoundedCache(int initialCapacity, int capacity) {
        this(capacity, null, null);
    }

    /** A cache sized by the caller's configuration object, holding at most {@code capacity} entries. */
    public BoundedCache(Object config, int capacity) {
        // The category is null and the name is the configuration's string form, so the warning
        // text starts with "null/" followed by it.
        this(capacity, null, String.valueOf(config));
    }

    /**
     * Clearing warned lets the next overflow under the new bound log again; entries already above
     * a lowered bound stay, and only new keys are refused.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
        warned = false;
    }

    /**
     * Disabling empties the cache, and clear also ends a pending full state through freed.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            clear();
        }
    }

    /** Whether a new key may go in; applies the policy when it may not. */
    private boolean admits(Object key) {
        if (!enabled) {
            return false;
        }
        // A key already present is admitted even at the bound, since replacing it does not grow
        // the map: at capacity 2 with 2 entries, an existing key goes in and a new one meets the
        // policy.
        if (size() < capacity || containsKey(key)) {
            return true;
        }
        if (policy == BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED) {
            String message = category + '/' + name + " is full: " + capacity;
            throw new IllegalStateException(message,
                    new com.fenvetra.ee.util.collections.bounded.BUSINESS_TRANSACTION_LIMIT_EXCEEDED(message));
        }
        if (policy == BoundsPolicy.WARN_IF_BOUND_EXCEEDED && !warned) {
            warned = true;
            LOG.warn(category + '/' + name + " reached its bound of " + capacity + "; new entries are dropped");
        }
        // full makes onActivate fire once per filling; it is set only when the owner is an enabled
        // AbstractToggleService, so the cast in freed always holds.
        if (policy == BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED && !full && owner instanceof AbstractToggleService
                && ((AbstractToggleService) owner).isEnabled()) {
            full = true;
            ((AbstractToggleService) owner).onActivate(null);
        }
        return false;
    }

    public V remove(Object key) {
        V removed = super.remove(key);
        if (removed != null) {
            freed();
        }
        return removed;
    }

    public void clear() {
        super.clear();
        freed();
    }

    private void freed() {
        if (full) {
            full = false;
            ((AbstractToggleService) owner).onDeactivate(null);
        }
    }

    public V put(K key, V value) {
        // A refused put returns null, the same as a first put of a new key, so the return value
        // does not show whether the entry was stored.
        return admits(key) ? super.put(key, value) : null;
    }

    public V putIfAbsent(K key, V value) {
        return admits(key) ? super.putIfAbsent(key, value) : null;
    }
}
