package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class ServiceEndpointDefinition {
    private Object matchPointRule;
    private TransactionEntryPointType entryPointType;

    public Object getMatchPointRule() {
        return matchPointRule;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

}
