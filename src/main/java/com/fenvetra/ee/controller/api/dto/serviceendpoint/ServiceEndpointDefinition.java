/*
 * Pairs a match-point rule with a transaction entry point type. Both have getters only and default
 * to null.
 */
package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

public class ServiceEndpointDefinition {
    private IMatchPointRule matchPointRule;
    private TransactionEntryPointType entryPointType;

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

}
