/*
 * Bounds a ConcurrentLinkedQueue with a count of its own, kept beside the queue's nodes. offer
 * raises the count, and poll and remove lower it only when an element really leaves. size returns
 * that count. Every add path, add and addAll included, goes through offer, so the bound is checked
 * in one place. The iterator's remove is routed through the queue's remove for the same reason.
 */
package com.fenvetra.ee.util.collections.bounded;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** A concurrent queue of at most its bounds' size; {@link #offer} refuses an element past it. */
public class BoundedQueue<E> extends ConcurrentLinkedQueue<E> {

    /** The size limit of a queue. */
    public static final class Bounds {
        private final int maxSize;

        public Bounds(int maxSize) {
            this.maxSize = maxSize;
        }

        public int getMaxSize() {
            return maxSize;
        }
    }

    private final Bounds bounds;
    /**
     * size reads this in constant time, where the queue's own size would walk every node.
     */
    private final AtomicInteger count = new AtomicInteger();

    public BoundedQueue(int maxSize) {
        this.bounds = new Bounds(maxSize);
    }

    public Bounds getBounds() {
        return bounds;
    }

    @Override
    public boolean offer(E e) {
        // The slot is claimed first and given back if it passes the bound, so concurrent offers
        // cannot all pass one shared check. With maxSize 2 and two elements held, the count goes
        // to 3, drops back to 2, and false is returned.
        if (count.incrementAndGet() > bounds.getMaxSize()) {
            count.decrementAndGet();
            return false;
        }
        return super.offer(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean modified = false;
        for (E e : c) {
            // An element past the bound is dropped rather than thrown for; the result is true when
            // at least one element was added.
            if (offer(e)) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public Iterator<E> iterator() {
        final Iterator<E> it = super.iterator();
        return new Iterator<E>() {
            private E last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                return last = it.next();
            }

            @Override
            public void remove() {
                // The queue never holds null, so null here means next has not been called yet or
                // its element was already removed.
                if (last == null) {
                    throw new IllegalStateException();
                }
                // Removes the first element equal to last and lowers the count; removing through
                // the underlying iterator would leave the count unchanged.
                BoundedQueue.this.remove(last);
                last = null;
            }
        };
    }

    @Override
    public E poll() {
        E e = super.poll();
        if (e != null) {
            count.decrementAndGet();
        }
        return e;
    }

    @Override
    public boolean remove(Object o) {
        if (super.remove(o)) {
            count.decrementAndGet();
            return true;
        }
        return false;
    }

    @Override
    public int size() {
        return count.get();
    }
}
