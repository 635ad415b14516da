package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetrics;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;

/** A business transaction as the transaction registry hands it out. */
public class AgentBusinessTransaction extends BusinessTransaction2 {

    public AgentBusinessTransaction(long componentId, TransactionEntryPointType entryPointType, String name,
                                    MatchCriteria matchCriteria, TransactionMetrics metrics, Object settings) {
        super(componentId, entryPointType, name, matchCriteria, metrics, settings);
    }
}
