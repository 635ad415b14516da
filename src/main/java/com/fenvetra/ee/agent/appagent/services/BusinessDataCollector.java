package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

import java.util.ArrayList;
import java.util.List;

/** The exit calls of a transaction whose business data is gathered once the transaction ends. */
public class BusinessDataCollector {

    private volatile boolean enabled;
    private final List<TransactionNode> calls = new ArrayList<TransactionNode>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void collect(TransactionNode node) {
        calls.add(node);
    }

    public synchronized List<TransactionNode> getCalls() {
        return new ArrayList<TransactionNode>(calls);
    }
}
