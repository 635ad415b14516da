/*
 * Keeps its elements in a ConcurrentLinkedQueue, so adding never blocks and a walk never throws
 * ConcurrentModificationException, though a walk may or may not see elements added during it.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/** An unordered collection safe for concurrent use; the same element may be added more than once. */
public class ConcurrentBag<E> {

    private final ConcurrentLinkedQueue<E> elements = new ConcurrentLinkedQueue<E>();

    public void add(E e) {
        elements.add(e);
    }

    public BagIterator<E> iterator() {
        final Iterator<E> it = elements.iterator();
        return new BagIterator<E>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public E next() {
                return it.next();
            }

            public void remove() {
                // Removes the element last returned by next from the bag itself.
                it.remove();
            }
        };
    }
}
