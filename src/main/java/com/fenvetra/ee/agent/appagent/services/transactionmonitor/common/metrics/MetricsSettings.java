package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/** How the business transactions of a registry get their metrics; gives the stand-in of an excluded transaction. */
public interface MetricsSettings {

    /** A transaction that is not registered, so that callers of an excluded one still get an object to work on. */
    BusinessTransaction2 createTemporaryTransaction(String name, BusinessTransactionType type, boolean discovered);
}
