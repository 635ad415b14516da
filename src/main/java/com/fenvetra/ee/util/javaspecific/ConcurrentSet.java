/*
 * Stores each element as a key of a ConcurrentHashMap with Boolean.TRUE as its value, so a null
 * element is refused and iteration is weakly consistent.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/** A set safe for concurrent use. */
public class ConcurrentSet<E> extends AbstractSet<E> {

    private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

    public boolean add(E e) {
        // put returns null only when the key was new, so adding a duplicate returns false.
        return map.put(e, Boolean.TRUE) == null;
    }

    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    public int size() {
        return map.size();
    }
}
