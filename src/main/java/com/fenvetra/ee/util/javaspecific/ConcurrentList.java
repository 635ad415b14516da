/*
 * A CopyOnWriteArrayList: each change copies the backing array, and readers see whole snapshots.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list safe for concurrent use, read far more often than changed. */
public class ConcurrentList<E> extends CopyOnWriteArrayList<E> {

    public boolean containsElement(E e) {
        return contains(e);
    }

    public boolean addElement(E e) {
        // A duplicate is not added; false tells the caller the element was already there.
        return addIfAbsent(e);
    }

    /** Walks a snapshot of the elements. */
    public SimpleIterator<E> elementIterator() {
        // The iterator works on the array as it stands at this call. remove is not overridden, so
        // calling it throws UnsupportedOperationException.
        final Iterator<E> it = iterator();
        return new SimpleIterator<E>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public E next() {
                return it.next();
            }
        };
    }
}
