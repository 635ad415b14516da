/*
 * Two entry points, one without and one with CPU time, both writing into a CallStackItem for the
 * given thread.
 */
package com.fenvetra.ee.util.spi;

/** Reads a thread's blocked and waited times, and optionally its CPU time, into a {@link CallStackItem}. */
public interface CpuTimeSink {

    void captureBlockWait(Thread thread, CallStackItem item);

    void captureBlockWaitCpu(Thread thread, CallStackItem item);
}
