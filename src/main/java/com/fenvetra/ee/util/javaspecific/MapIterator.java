package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

/** An iterator over the keys or values of one of the agent's maps. */
public interface MapIterator<E> extends Iterator<E> {
}
