/*
 * Records which instrumentation ids have had their breaker thrown, in a BitSet guarded by this
 * object's lock. A thrown id stays set until every id is cleared at once.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.BitSet;

/**
 * Circuit breakers by instrumentation id: once thrown, the id stays disabled until reset.
 */
public class BreakTracker {

    private final BitSet thrown = new BitSet();

    /**
     * A negative id makes BitSet throw IndexOutOfBoundsException, while a large id only grows the
     * set.
     */
    public synchronized boolean isDisabled(int id) {
        return thrown.get(id);
    }

    public synchronized void throwBreaker(int id) {
        thrown.set(id);
    }

    public synchronized void reset() {
        thrown.clear();
    }

    public void onTransactionMonitorHotDisable() {
        reset();
    }
}
