/*
 * Holds a volatile on/off flag, read through isEnabled so every thread sees its latest value, and
 * a collect call that takes one transaction node.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

/** Whether the business data of a transaction's exit calls is gathered. */
public class BusinessDataCollector {

    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void collect(TransactionNode node) {
    }
}
