/*
 * clear is another name for remove and acts only on the calling thread's value.
 */
package com.fenvetra.ee.agent.util;

/** A thread-local value the owning thread can drop. */
public class ClearableThreadLocal<T> extends ThreadLocal<T> {

    public void clear() {
        remove();
    }
}
