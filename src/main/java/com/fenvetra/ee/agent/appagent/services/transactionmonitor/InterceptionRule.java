/*
 * Wraps a forced refresh in a Runnable so it can be handed to an executor or a thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Applies the transaction monitor configurator's interceptors again, whether or not the agent is suspended. */
class InterceptionRule implements Runnable {

    private final TransactionMonitorConfigurator configurator;

    InterceptionRule(TransactionMonitorConfigurator configurator) {
        this.configurator = configurator;
    }

    /**
     * Holds no state of its own, so each run refreshes again.
     */
    public void run() {
        configurator.forceRefresh();
    }
}
