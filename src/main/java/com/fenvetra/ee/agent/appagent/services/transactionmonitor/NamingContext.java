/*
 * Exposes the transaction match point configuration of whatever implements it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

public interface NamingContext {

    TransactionMatchPointConfig getMatchPointConfig();
}
