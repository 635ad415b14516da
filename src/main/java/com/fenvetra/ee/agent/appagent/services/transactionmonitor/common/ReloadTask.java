/*
 * A scheduler task whose only work is calling onReloadRequested on the configurator it was given,
 * so each run asks for one reload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

/** Loads the configurations of the transaction monitor configurator again, on the agent's scheduler. */
class ReloadTask implements AgentRunnable {

    private final TransactionMonitorConfigurator configurator;

    ReloadTask(TransactionMonitorConfigurator configurator) {
        this.configurator = configurator;
    }

    public void run() {
        configurator.onReloadRequested();
    }
}
