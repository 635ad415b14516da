/*
 * Callbacks an error subsystem can receive, each a no-op by default so implementations override
 * only those they need; LifecycleHub calls the hot enable and disable hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public interface ErrorSubsystem {

    default void onTransactionMonitorHotDisable() {
    }

    default void onTransactionMonitorHotEnable() {
    }

    /** Starts a new metric interval. */
    default void beginMetrics() {
    }

    /** Ends the current metric interval. */
    default void endMetrics() {
    }
}
