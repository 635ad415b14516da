package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedQueue;

/** A {@link BoundedQueue} of pending snapshot segments. */
public class BoundedSegmentQueue<E> extends BoundedQueue<E> {

    public BoundedSegmentQueue(int capacity, String category, String name) {
        super(capacity);
    }
}
