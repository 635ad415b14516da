package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;

/** The settings the controller gives one business transaction: its id, service level and thresholds. */
public class TransactionSettings {

    private volatile long transactionId;
    private volatile SLA sla;
    private volatile BTRequestThresholds requestThresholds;
    private volatile StallConfiguration stallConfig;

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
}
