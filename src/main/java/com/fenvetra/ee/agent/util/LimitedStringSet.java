/*
 * Elements are the keys of a ConcurrentHashMap; AbstractSet builds the rest of the Set contract on
 * add, contains, remove, iterator and size.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/** A concurrent set of at most {@code capacity} elements (names or ids); one past the bound is dropped with one warning. */
public class LimitedStringSet<E> extends AbstractSet<E> {

    private static final Logger LOG = Logger.getLogger(LimitedStringSet.class.getName());

    private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();
    private final int capacity;
    private final String category;
    private final String name;
    private volatile boolean warned;

    public LimitedStringSet(int capacity, String category, String name) {
        this.capacity = capacity;
        this.category = category;
        this.name = name;
    }

    @Override
    public boolean add(E s) {
        // An element already present passes the bound check, and put then reports it was there, so
        // add returns false for it as for a refused one.
        if (map.size() >= capacity && !map.containsKey(s)) {
            if (!warned) {
                // warned is never reset, so even after removals free room the set logs at most
                // once.
                warned = true;
                LOG.warn(category + '/' + name + " reached its bound of " + capacity + "; new entries are dropped");
            }
            return false;
        }
        return map.put(s, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public Iterator<E> iterator() {
        // The key set iterator of a ConcurrentHashMap tolerates changes during iteration and does
        // not throw ConcurrentModificationException.
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
