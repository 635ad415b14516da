/*
 * Mutable holder of one business transaction's settings from the controller, shared between
 * threads. Every field is volatile, so a value set on one thread is seen by later reads on other
 * threads. Fields are set one at a time with no lock, so a reader may see some fields updated and
 * others not yet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;

/** The settings the controller gives one business transaction: its id, service level and thresholds. */
public class TransactionSettings {

    /**
     * Zero until setTransactionId is called.
     */
    private volatile long transactionId;
    private volatile SLA sla;
    private volatile BTRequestThresholds requestThresholds;
    private volatile StallConfiguration stallConfig;
    private volatile java.util.List<CallerChainEntry> callerChain;
    /**
     * False on creation, so new settings stay inactive until activate() is called; release()
     * returns them to that state.
     */
    private volatile boolean active;

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public BTRequestThresholds getRequestThresholds() {
        return requestThresholds;
    }

    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

    /** The chain of tiers the transaction was reached over, for one known by the id a calling tier sent. */
    public java.util.List<CallerChainEntry> getCallerChain() {
        return callerChain;
    }

    public void setCallerChain(java.util.List<CallerChainEntry> callerChain) {
        // Keeps the reference it is given, so later changes to that list show through
        // getCallerChain.
        this.callerChain = callerChain;
    }

    /** Whether the settings apply: from activation until the transaction is removed. */
    public boolean isActive() {
        return active;
    }

    public void activate() {
        active = true;
    }

    public void release() {
        active = false;
    }
}
