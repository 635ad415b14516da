/*
 * Listeners are only ever added, so once the first one is added isEnabled stays true.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each finished exit call to the listeners that asked for them. */
public class ExitCallPublisher {

    public interface Listener {
        void onExitCall(TransactionNode node);
    }

    /**
     * The copy-on-write list lets publish iterate over a snapshot while other threads add
     * listeners; a listener that is added twice is called twice.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isEnabled() {
        return !listeners.isEmpty();
    }

    public void publish(TransactionNode node) {
        for (Listener listener : listeners) {
            // A listener that throws stops the remaining listeners for this node, and the
            // exception reaches the caller.
            listener.onExitCall(node);
        }
    }
}
