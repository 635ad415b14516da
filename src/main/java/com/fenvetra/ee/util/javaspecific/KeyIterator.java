/*
 * Forwards every call to the iterator it wraps, so whether it walks keys or values depends only on
 * what it was given. a and b are hasNext and next under ObjectIterator's names.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

/** Walks the keys or values of one of the agent's maps; {@link #remove()} removes the entry from the map. */
public class KeyIterator implements MapIterator, SimpleIterator, ObjectIterator {

    private final Iterator<?> it;

    public KeyIterator(Iterator<?> it) {
        this.it = it;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public Object next() {
        return it.next();
    }

    public void remove() {
        it.remove();
    }

    public boolean a() {
        return hasNext();
    }

    public Object b() {
        return next();
    }
}
