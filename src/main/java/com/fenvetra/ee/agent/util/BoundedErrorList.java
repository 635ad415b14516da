/*
 * Caps an ArrayList: add refuses elements once the list holds capacity of them, logging only the
 * first refusal, and addAll goes element by element through add.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;

/** A list of at most {@code capacity} elements; an element past the bound is dropped with one warning. */
public class BoundedErrorList<E> extends ArrayList<E> {

    private static final Logger LOG = Logger.getLogger(BoundedErrorList.class.getName());

    private final int capacity;
    private final String category;
    private final String name;
    private boolean warned;

    public BoundedErrorList(int initialCapacity, int capacity, String category, String name) {
        super(Math.min(initialCapacity, capacity));
        this.capacity = capacity;
        this.category = category;
        this.name = name;
    }

    public BoundedErrorList(int capacity, String category, String name) {
        // The initial array is at most 16 slots: a bound of 1000 starts with 16, a bound of 5
        // starts with 5.
        this(Math.min(capacity, 16), capacity, category, name);
    }

    public BoundedErrorList(int capacity, String category, String name, Object owner) {
        this(capacity, category, name);
    }

    @Override
    public synchronized boolean add(E e) {
        if (size() >= capacity) {
            // warned is never reset, so the list logs at most once in its life.
            if (!warned) {
                warned = true;
                LOG.warn(category + '/' + name + " reached its bound of " + capacity + "; new entries are dropped");
            }
            return false;
        }
        return super.add(e);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            // A partly fitting batch is partly added: with capacity 3, size 2 and three new
            // elements, one goes in and the result is true.
            changed |= add(e);
        }
        return changed;
    }
}
