/*
 * Wraps each key before it reaches an inner ConcurrentHashMap: as a WeakKey when keys are weak, as
 * an IdentityKey when only identity comparison is set, and unchanged otherwise. Stored weak keys
 * are registered with a reference queue. After the collector clears one, expunge pulls it from the
 * queue and removes the dead entry; expunge runs at the start of put, putIfAbsent, size and
 * entrySet. Lookups wrap the key again without the queue and rely on the wrappers' equals and
 * cached hashes to find the stored key.
 */
package com.fenvetra.ee.util.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose keys may be held weakly (an entry goes once its key is garbage collected) and
 * may be compared by identity instead of {@code equals}. Values are held strongly.
 */
public class ConcurrentReferenceHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    public enum ReferenceType { STRONG, WEAK }

    public enum Option { IDENTITY_COMPARISONS }

    /**
     * Keys are typed Object because they are WeakKey, IdentityKey or raw K, depending on the mode.
     */
    private final ConcurrentHashMap<Object, V> map;
    private final boolean weakKeys;
    private final boolean identity;
    /**
     * Only wrappers made by put and putIfAbsent are registered with this queue.
     */
    private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

    public ConcurrentReferenceHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType,
            EnumSet<Option> options) {
        map = new ConcurrentHashMap<Object, V>(initialCapacity);
        weakKeys = keyType == ReferenceType.WEAK;
        identity = options.contains(Option.IDENTITY_COMPARISONS);
    }

    public ConcurrentReferenceHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType) {
        this(initialCapacity, keyType, valueType, EnumSet.noneOf(Option.class));
    }

    public ConcurrentReferenceHashMap(ReferenceType keyType, ReferenceType valueType) {
        this(16, keyType, valueType);
    }

    public ConcurrentReferenceHashMap(EnumSet<Option> options) {
        this(16, ReferenceType.STRONG, ReferenceType.STRONG, options);
    }

    public ConcurrentReferenceHashMap(Option option) {
        this(EnumSet.of(option));
    }

    public ConcurrentReferenceHashMap(int initialCapacity) {
        this(initialCapacity, ReferenceType.STRONG, ReferenceType.STRONG);
    }

    public ConcurrentReferenceHashMap() {
        this(16);
    }

    /** The map's key for {@code key}: weak keys are registered with the queue only when stored. */
    private Object wrap(Object key, boolean store) {
        // The cast is unchecked; a lookup with a key of another type still works, because WeakKey
        // compares referents with equals or ==.
        if (weakKeys) {
            @SuppressWarnings("unchecked")
            K k = (K) key;
            // Only stored wrappers need to be reported when their referent dies, since a lookup
            // wrapper is thrown away after the call.
            return new WeakKey<K>(k, store ? queue : null, identity);
        }
        return identity ? new IdentityKey(key) : key;
    }

    @SuppressWarnings("unchecked")
    private K unwrap(Object key) {
        // A cleared WeakKey unwraps to null, which entrySet uses to skip dead entries.
        return (K) (key instanceof WeakKey ? ((WeakKey<?>) key).get() : key instanceof IdentityKey
                ? ((IdentityKey) key).key : key);
    }

    private void expunge() {
        // map.remove(r) finds the stored wrapper even after its referent is gone, because WeakKey
        // keeps the hash it took at construction and equals itself by reference.
        for (Reference<? extends K> r; (r = queue.poll()) != null;) {
            map.remove(r);
        }
    }

    public V get(Object key) {
        // get does not expunge, so dead entries can stay until the next put, putIfAbsent, size or
        // entrySet; a null key gives null instead of throwing.
        return key == null ? null : map.get(wrap(key, false));
    }

    public boolean containsKey(Object key) {
        return key != null && map.containsKey(wrap(key, false));
    }

    public V put(K key, V value) {
        // Clearing out dead entries first keeps cleared keys from piling up between calls to size.
        expunge();
        // A new wrapper is made on every call. When the key is already present, ConcurrentHashMap
        // swaps only the value and keeps the stored wrapper; the unused new wrapper may still
        // reach the queue later, where removing it matches nothing.
        return map.put(wrap(key, true), value);
    }

    public V putIfAbsent(K key, V value) {
        expunge();
        return map.putIfAbsent(wrap(key, true), value);
    }

    public V remove(Object key) {
        return key == null ? null : map.remove(wrap(key, false));
    }

    public boolean remove(Object key, Object value) {
        return key != null && map.remove(wrap(key, false), value);
    }

    public boolean replace(K key, V oldValue, V newValue) {
        return map.replace(wrap(key, false), oldValue, newValue);
    }

    public V replace(K key, V value) {
        return map.replace(wrap(key, false), value);
    }

    public void clear() {
        // References already queued stay in the queue; expunging them later removes nothing.
        map.clear();
    }

    public int size() {
        // The count can still include keys that were cleared but not yet queued.
        expunge();
        return map.size();
    }

    /** A snapshot of the entries whose keys are still alive. */
    public Set<Map.Entry<K, V>> entrySet() {
        // Returns a detached HashSet of immutable entries, so removing from it does not change the
        // map, and setValue throws. AbstractMap's keySet, values and equals all read through this
        // snapshot.
        expunge();
        Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
        for (Map.Entry<Object, V> e : map.entrySet()) {
            K key = unwrap(e.getKey());
            // A key cleared after expunge but before this read unwraps to null and is left out.
            if (key != null) {
                entries.add(new SimpleImmutableEntry<K, V>(key, e.getValue()));
            }
        }
        return entries;
    }

    /**
     * Used only for strong keys with identity comparison: equality is by == and the hash is
     * System.identityHashCode, so two equal but distinct strings are different keys.
     */
    private static final class IdentityKey {
        final Object key;

        IdentityKey(Object key) {
            this.key = key;
        }

        public boolean equals(Object o) {
            return o instanceof IdentityKey && ((IdentityKey) o).key == key;
        }

        public int hashCode() {
            return System.identityHashCode(key);
        }
    }

    /**
     * Extending WeakReference makes the wrapper itself the object the queue hands back.
     */
    private static final class WeakKey<K> extends WeakReference<K> {
        private final int hash;
        private final boolean identity;

        WeakKey(K key, ReferenceQueue<K> queue, boolean identity) {
            super(key, queue);
            this.identity = identity;
            // The hash is taken while the referent is alive and then kept, so the entry can still
            // be found in its bucket after clearing. With equals comparison, a null key throws
            // NullPointerException here.
            this.hash = identity ? System.identityHashCode(key) : key.hashCode();
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof WeakKey)) {
                return false;
            }
            Object mine = get();
            Object theirs = ((WeakKey<?>) o).get();
            // A cleared key equals nothing but itself, so no lookup can match a dead entry; the o
            // == this check above is what lets expunge remove it.
            return mine != null && (identity ? mine == theirs : mine.equals(theirs));
        }

        public int hashCode() {
            return hash;
        }
    }
}
