/*
 * An AtomicInteger whose extra getters and setters all read or write one stored value; get and
 * set, inherited from AtomicInteger, fulfil IntervalCounter.
 */
package com.fenvetra.ee.util.spi;

import java.util.concurrent.atomic.AtomicInteger;

/** A thread-safe int counter; the aliases below are the names the agent's code reads it by. */
public class AtomicCounter extends AtomicInteger implements IntervalCounter {

    public AtomicCounter(int initialValue) {
        super(initialValue);
    }

    public int getCount() {
        return get();
    }

    public int getValue() {
        return get();
    }

    /**
     * Cap and capacity are the same stored count, not a separate limit.
     */
    public int getCap() {
        return get();
    }

    public int getCapacity() {
        return get();
    }

    public int a() {
        return get();
    }

    public void setCount(int value) {
        set(value);
    }

    public void setValue(int value) {
        set(value);
    }

    public void a(int value) {
        set(value);
    }

    /**
     * Sets zero; later increments count on from there.
     */
    public void reset() {
        set(0);
    }

    /**
     * Returns the new value; past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
     */
    public int increment() {
        return incrementAndGet();
    }

    public int next() {
        return incrementAndGet();
    }

    public int decrement() {
        return decrementAndGet();
    }

    public int add(int delta) {
        return addAndGet(delta);
    }
}
