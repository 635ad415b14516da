package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

/** Walks a {@link ConcurrentBag}. */
public interface BagIterator<E> extends Iterator<E> {
}
