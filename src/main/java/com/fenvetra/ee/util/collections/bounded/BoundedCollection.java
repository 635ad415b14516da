/*
 * Pairs a ConcurrentLinkedQueue holding the elements with an AtomicInteger count, and uses the
 * count to enforce the capacity without locks. add reserves a place by incrementing first and
 * gives it back if the bound is passed. remove and the iterator's remove decrement only after an
 * element actually leaves the queue. Iteration follows insertion order and, like the queue's own
 * iteration, is weakly consistent.
 */
package com.fenvetra.ee.util.collections.bounded;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** A concurrent collection of at most {@code capacity} elements; {@link #add} refuses one past the bound. */
public class BoundedCollection<E> extends AbstractCollection<E> {

    private final ConcurrentLinkedQueue<E> elements = new ConcurrentLinkedQueue<E>();
    /**
     * The count is kept separately because ConcurrentLinkedQueue.size walks the whole queue. It
     * can briefly include an add whose element is not yet in the queue.
     */
    private final AtomicInteger size = new AtomicInteger();
    private final int capacity;

    public BoundedCollection(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(E e) {
        // Incrementing before the compare means two threads can never both take the last place.
        // With capacity 2 and two elements, the next add sees 3, steps back to 2 and returns
        // false; a capacity of 0 or less refuses every add.
        if (size.incrementAndGet() > capacity) {
            size.decrementAndGet();
            return false;
        }
        elements.add(e);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        // The count drops only when the queue really removed something, so removing an absent
        // element leaves size unchanged.
        if (elements.remove(o)) {
            size.decrementAndGet();
            return true;
        }
        return false;
    }

    @Override
    public Iterator<E> iterator() {
        final Iterator<E> it = elements.iterator();
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                return it.next();
            }

            @Override
            public void remove() {
                // Removes through the queue's own iterator, then lowers the count to match.
                it.remove();
                size.decrementAndGet();
            }
        };
    }

    @Override
    public int size() {
        return size.get();
    }
}
