/*
 * Gathers weak references to captured collections until close, then passes the list itself to the
 * owning SampleBuffer as a NamedExitCallCollector. Additions after closing are dropped, and all
 * methods lock the instance.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The open batch of a sample buffer: collects the captured collections until it is closed, then hands them to the
 * buffer as one batch.
 */
final class SampleState {

    private final SampleBuffer owner;
    private final List<WeakReference<Object>> samples = new ArrayList<WeakReference<Object>>();
    private boolean closed;

    SampleState(SampleBuffer owner) {
        this.owner = owner;
    }

    synchronized void add(Object node) {
        if (!closed) {
            samples.add(new WeakReference<Object>(node));
        }
    }

    synchronized boolean isClosed() {
        return closed;
    }

    synchronized void close() {
        closed = true;
        // An empty batch is not published. Because add refuses after closing, the list handed over
        // stops growing.
        if (!samples.isEmpty()) {
            owner.publish(new NamedExitCallCollector(samples));
        }
    }
}
