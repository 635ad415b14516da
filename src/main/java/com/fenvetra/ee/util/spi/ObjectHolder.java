/*
 * An AtomicReference holding one value: add, register, update and a(T) all replace it, none keeps
 * earlier values, and a() reads it.
 */
package com.fenvetra.ee.util.spi;

import java.util.concurrent.atomic.AtomicReference;

/** Holds the current version of a piece of configuration or state; readers see the latest one set. */
public class ObjectHolder<T> extends AtomicReference<T> {

    public ObjectHolder(T initialValue) {
        super(initialValue);
    }

    public T a() {
        return get();
    }

    public void a(T value) {
        set(value);
    }

    public void add(T value) {
        set(value);
    }

    public void register(T value) {
        set(value);
    }

    public void update(T value) {
        set(value);
    }
}
