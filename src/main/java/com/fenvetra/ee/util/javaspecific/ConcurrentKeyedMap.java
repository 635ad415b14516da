/*
 * Keeps every entry in one ConcurrentHashMap and forwards each Map operation to it, so inherited
 * AbstractMap methods such as isEmpty, used by hasNoEntries, work through the overridden size and
 * entrySet. The getSize, count, currentSize and entryCount accessors all return size(). keys,
 * keyCollection and valueCollection copy into new ArrayLists. The iterator methods wrap the inner
 * map's live key or value iterators.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map with the agent's helpers: iterators that remove from the map, and snapshots of the
 * keys and values.
 */
public class ConcurrentKeyedMap<K, V> extends AbstractMap<K, V> implements MapAdapter<K, V> {

    /**
     * The sole storage, so concurrent behaviour is ConcurrentHashMap's; it rejects null keys and
     * values with NullPointerException.
     */
    private final ConcurrentHashMap<K, V> map;

    public ConcurrentKeyedMap() {
        map = new ConcurrentHashMap<K, V>();
    }

    public ConcurrentKeyedMap(int initialCapacity) {
        map = new ConcurrentHashMap<K, V>(initialCapacity);
    }

    public V get(Object key) {
        return map.get(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    /**
     * Atomic: if the key is present, returns the existing value and leaves it in place; otherwise
     * stores value and returns null.
     */
    public V putIfAbsent(K key, V value) {
        return map.putIfAbsent(key, value);
    }

    public V remove(Object key) {
        return map.remove(key);
    }

    public boolean remove(Object key, Object value) {
        return map.remove(key, value);
    }

    public boolean replace(K key, V oldValue, V newValue) {
        return map.replace(key, oldValue, newValue);
    }

    public V replace(K key, V value) {
        return map.replace(key, value);
    }

    public void clear() {
        map.clear();
    }

    public int size() {
        return map.size();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Collection<V> values() {
        return map.values();
    }

    public int getSize() {
        return size();
    }

    public int count() {
        return size();
    }

    public int currentSize() {
        return size();
    }

    public int entryCount() {
        return size();
    }

    public boolean hasNoEntries() {
        return isEmpty();
    }

    /** A snapshot of the keys. */
    public Collection<K> keys() {
        // The copy is made by iterating a weakly consistent view, so entries added or removed
        // during the copy may or may not appear in it.
        return new ArrayList<K>(map.keySet());
    }

    public Collection<K> keyCollection() {
        return keys();
    }

    /** A snapshot of the values. */
    public Collection<V> valueCollection() {
        return new ArrayList<V>(map.values());
    }

    public KeyIterator keyIterator() {
        return new KeyIterator(map.keySet().iterator());
    }

    public KeyIterator valueIterator() {
        return new KeyIterator(map.values().iterator());
    }

    public KeyIterator iterator() {
        return keyIterator();
    }

    public ObjectIterator b() {
        return keyIterator();
    }
}
