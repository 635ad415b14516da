/*
 * A single-method source of CPU nanoseconds; the difference between two readings is the CPU time
 * spent.
 */
package com.fenvetra.ee.util.spi;

/** A clock of the current thread's CPU time, in nanoseconds. */
public interface CpuTimeSource {

    long currentTime();
}
