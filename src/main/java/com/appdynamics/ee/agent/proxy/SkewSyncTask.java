/*
 * Runs periodically to measure how far the controller's clock is from this host's and stores the
 * difference for the process snapshot queue.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.util.javaspecific.Runnable;

/**
 * Periodically records the clock skew between this host and the controller for the process snapshot queue.
 */
class SkewSyncTask implements Runnable {
    private final SkewHandler skewHandler;

    SkewSyncTask(SkewHandler skewHandler) {
        this.skewHandler = skewHandler;
    }

    @Override
    public void run() {
        // The local time is read once, so both terms of the difference use the same instant.
        long now = System.currentTimeMillis();
        // Positive when the controller is ahead: local 1000 and server 1250 store 250.
        ProcessSnapshotQueue.setLastSkewTime(skewHandler.toServerTime(now) - now);
    }
}
