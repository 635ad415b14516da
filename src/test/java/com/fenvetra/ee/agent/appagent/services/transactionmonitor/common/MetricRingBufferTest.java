/*
 * Checks that one drain of a full MetricRingBuffer releases every writer blocked in add. Two
 * writers wait on a buffer of capacity 2 that already holds two entries, and once both are counted
 * as waiters, a single drain must let both finish.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

public class MetricRingBufferTest {

    @Test
    public void drainWakesEveryWriterBlockedOnTheFullBuffer() throws Exception {
        final MetricRingBuffer buffer = new MetricRingBuffer(2);
        buffer.add(1L, null);
        buffer.add(2L, null);
        Thread[] writers = new Thread[2];
        for (int i = 0; i < writers.length; i++) {
            writers[i] = new Thread(new Runnable() {
                public void run() {
                    buffer.add(3L, null);
                }
            });
            writers[i].setDaemon(true);
            writers[i].start();
        }
        Field waiters = MetricRingBuffer.class.getDeclaredField("waiterCount");
        waiters.setAccessible(true);
        // Polling the private counter makes sure both threads are parked before the drain, so the
        // test exercises the wake-up and not a plain add.
        while (waiters.getInt(buffer) < writers.length) {
            Thread.sleep(5);
        }

        buffer.drainTo(new long[2], new MetricAggregator[2]);
        try {
            for (Thread writer : writers) {
                writer.join(2000);
                assertFalse(writer.isAlive());
            }
            // The drain took the first two entries, so only the two entries the writers added
            // remain.
            assertEquals(2, buffer.size());
        } finally {
            for (Thread writer : writers) {
                writer.interrupt();
            }
        }
    }
}
