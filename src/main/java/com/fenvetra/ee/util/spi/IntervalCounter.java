/*
 * The get and set pair that AtomicCounter inherits from AtomicInteger.
 */
package com.fenvetra.ee.util.spi;

/** A count over an interval, read and reset by its reporter. */
public interface IntervalCounter {

    int get();

    void set(int value);
}
