package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/** A part of an entry point handler that takes the handler's match point configuration and service endpoint rules. */
public interface TransactionConfigListener2 {

    void setMatchPointConfig(TransactionMatchPointConfig config);

    void setEndpointRules(ServiceEndpointRules rules);
}
