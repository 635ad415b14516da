/*
 * Observer that clears the map it was given on every notification, whatever the source and change;
 * the map is shared with its owner, not copied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/** Drops the exit calls waiting for a resolution when the agent's mode changes. */
class UnresolvedCallsListener implements Observer {

    private final Map<?, ?> unresolvedCalls;

    UnresolvedCallsListener(Map<?, ?> unresolvedCalls) {
        this.unresolvedCalls = unresolvedCalls;
    }

    public void update(Observable source, Object change) {
        unresolvedCalls.clear();
    }
}
