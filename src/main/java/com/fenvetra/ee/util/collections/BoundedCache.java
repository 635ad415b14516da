/*
 * Keeps values in a concurrent map, each stamped with the time it was stored, and treats a value
 * as gone once more than maxAgeMillis have passed. Expired entries leave in two ways: find drops
 * any it meets, and a sweep scheduled by the constructor walks the whole map every sweepMillis.
 * get falls back to the subclass's loadEntry on a miss but stores nothing, so a caller that wants
 * the loaded value cached must put it itself.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache that loads a missing entry on {@link #get} and lets an entry go {@code maxAgeMillis} after it
 * was stored; the scheduler sweeps out old entries every {@code sweepMillis}.
 */
public abstract class BoundedCache<K, V> {

    private final ConcurrentHashMap<K, Entry<V>> entries = new ConcurrentHashMap<K, Entry<V>>();
    private final long maxAgeMillis;

    protected BoundedCache(Scheduler scheduler, long sweepMillis, long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
        // The sweep first runs sweepMillis after construction and then with a fixed delay between
        // runs, for as long as the scheduler keeps the task; nothing in this class cancels it.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                sweep();
            }
        }, sweepMillis, sweepMillis, AgentTimeUnit.MILLISECONDS);
    }

    /** Makes the value of a key not in the cache; the result is not stored by this call. */
    public abstract V loadEntry(K key);

    /** The live value, or the one {@link #loadEntry} makes. */
    public V get(K key) {
        V value = find(key);
        // A stored null cannot be told apart from a miss, so it also leads to loadEntry.
        return value != null ? value : loadEntry(key);
    }

    /** The live value, or null. */
    public V find(K key) {
        Entry<V> e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (e.expired(maxAgeMillis)) {
            // Two-argument remove deletes only this exact entry, so a fresh value that another
            // thread put in the meantime is kept.
            entries.remove(key, e);
            return null;
        }
        return e.value;
    }

    public void put(K key, V value) {
        // Putting a key again restarts its age, because the new Entry takes the current time.
        entries.put(key, new Entry<V>(value));
    }

    public V remove(K key) {
        Entry<V> e = entries.remove(key);
        return e == null ? null : e.value;
    }

    public int size() {
        return entries.size();
    }

    void sweep() {
        // ConcurrentHashMap iterators are weakly consistent, so the sweep runs alongside puts and
        // removes without locking and may miss entries added during it.
        for (Iterator<Map.Entry<K, Entry<V>>> it = entries.entrySet().iterator(); it.hasNext();) {
            if (it.next().getValue().expired(maxAgeMillis)) {
                it.remove();
            }
        }
    }

    private static final class Entry<V> {
        final V value;
        final long storedAt = System.currentTimeMillis();

        Entry(V value) {
            this.value = value;
        }

        boolean expired(long maxAge) {
            // The test is strictly greater: with maxAge 1000 and storedAt 5000 the entry is live
            // at 6000 and expired at 6001. The clock is the wall clock, so setting it back
            // lengthens the life of entries.
            return System.currentTimeMillis() - storedAt > maxAge;
        }
    }
}
