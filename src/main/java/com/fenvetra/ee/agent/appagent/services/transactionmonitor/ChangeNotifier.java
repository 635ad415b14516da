package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Observable;

/**
 * Proxy class that exposes the setChanged method of the Observable class.
 *
 */
class ChangeNotifier extends Observable {
    /**
     * Marks this observable as changed by calling the setChanged method on the Observable class.
     */
    public void notifyChanged() {
        // Mark the state as changed.
        setChanged();
    }
}
