/*
 * logDebug forwards to handle, and handle ignores the object. Overriding either one is therefore
 * enough to receive notices, and a listener that overrides neither drops them all.
 */
package com.fenvetra.ee.util.collections;

/** Told of objects a cache lets go of; implement either method. */
public interface ObjectListener {

    default void handle(Object object) {
    }

    default void logDebug(Object object) {
        handle(object);
    }
}
