/*
 * CpuTimeSink fills this with a thread's three timing figures in one call.
 */
package com.fenvetra.ee.util.spi;

/** Something that takes a thread's blocked, waited and CPU times (milliseconds). */
public interface CallStackItem {

    void setTimes(long blockedTime, long waitedTime, long cpuTime);
}
