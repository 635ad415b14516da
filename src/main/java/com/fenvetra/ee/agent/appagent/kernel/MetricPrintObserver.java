/*
 * Prints the status of each metric-send result it is notified of and releases the ConfigWaitThread
 * latch.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendResult;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

class MetricPrintObserver implements Observer {
    private static final String logPrefix;
    final CountDownLatch latch;
    final ConfigWaitThread owner;

    // XOR-decoded constant
    static {char[] encoded = "".toCharArray();for (int i=0, len=encoded.length; i < len; i++) {
        // XORs each character in place with keys cycling by position mod 5 through 123, 59, 110,
        // 103, 112, then interns the result.
        encoded[i] = (char) (encoded[i] ^ (i % 5 == 0? 123 : (i % 5 == 1? 59 : (i %5 == 2 ? 110 : (i%5 == 3? 103: 112)))));
    }logPrefix = new String(encoded).intern();}

    MetricPrintObserver(ConfigWaitThread owner, CountDownLatch latch) {
        this.owner = owner;
        this.latch = latch;
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
                // A failed cast or a null argument is caught and printed, and countDown still runs
                // afterwards, so the waiting thread is released either way.
                MetricSendResult result = (MetricSendResult)arg;
                System.out.println(logPrefix + result.getStatus());
            }

        catch(Exception e) {
            e.printStackTrace();
        }
        // Runs on every notification. Calls after the first leave the count at zero.
        latch.countDown();
    }
}
