/*
 * KeyIterator implements it, with a as hasNext and b as next.
 */
package com.fenvetra.ee.util.javaspecific;

/** Iteration in two calls: {@link #a()} tells whether there is another element, {@link #b()} returns it. */
public interface ObjectIterator {

    boolean a();

    Object b();
}
