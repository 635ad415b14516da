/*
 * Runs a thread that spins for about 50 ms of CPU, has the CPU-time sink record that thread's
 * block, wait and CPU figures into a CallStackSample, and checks that the recorded CPU time, read
 * as milliseconds, is no larger than the thread's wall-clock lifetime.
 */
package com.fenvetra.ee.agent.util;

import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSample;

import org.junit.Test;

public class CallGraphFactoryTest {

    /** The call graph clamps a sample's CPU time to its time spent in milliseconds, as its blocked and waited times. */
    @Test
    public void aSampleTakesItsThreadsCpuTimeInMilliseconds() throws Exception {
        final CallStackSample sample = new CallStackSample(0L, new StackTraceElement[0]);
        Thread busy = new Thread() {
            public void run() {
                // 50,000,000 ns is 50 ms; a busy loop rather than a sleep, so the thread really
                // consumes processor time.
                long until = System.nanoTime() + 50000000L;
                while (System.nanoTime() < until) {
                    // keeps the processor busy
                }
                // Captured from inside the running thread, right after its busy loop.
                CallGraphFactory.getCpuTimeSink().captureBlockWaitCpu(Thread.currentThread(), sample);
            }
        };
        long start = System.currentTimeMillis();
        busy.start();
        busy.join();
        long lifetimeMillis = System.currentTimeMillis() - start;

        // The +1 allows for millisecond rounding between the two clocks; a figure left in
        // nanoseconds, about 50,000,000, would break this bound.
        assertTrue(sample.getCpuTime() + " ms of CPU in " + lifetimeMillis + " ms", sample.getCpuTime() <= lifetimeMillis + 1);
    }
}
