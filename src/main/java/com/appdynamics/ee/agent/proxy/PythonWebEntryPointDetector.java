/*
 * Ties Python web traffic reported through the proxy to the transaction monitor base interceptor
 * under the PYTHON_WEB business transaction and entry point types. It names no configuration
 * element and hands out a default monitor logger.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorBaseInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.matchrule.DefaultMonitorLogger;
import com.fenvetra.matchrule.MonitorLogger;

/**
 * Entry point handler of Python web transactions reported through the proxy.
 */
class PythonWebEntryPointDetector extends TransactionMonitorBaseInterceptor {
    PythonWebEntryPointDetector() {
        // The business transaction type and the entry point type are both PYTHON_WEB, so
        // transactions found here are typed the same way on both sides.
        super(BusinessTransactionType.PYTHON_WEB, TransactionEntryPointType.PYTHON_WEB);
    }

    // The configuration element of this entry point is not named in the first commit.
    @Override
    protected String getElementName() {
        return null;
    }

    /** Python web rules are HTTP rules, read by the rule factory of the servlet entry point. */
    @Override
    protected MonitorLogger getTracker() {
        // A new logger on every call, so no two callers ever hold the same instance.
        return new DefaultMonitorLogger();
    }
}
