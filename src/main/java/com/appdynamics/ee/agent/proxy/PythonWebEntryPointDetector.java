package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorBaseInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.matchrule.MonitorLoggerFactory;

/**
 * Entry point handler of Python web transactions reported through the proxy.
 */
class PythonWebEntryPointDetector extends TransactionMonitorBaseInterceptor {
    PythonWebEntryPointDetector() {
        super(BusinessTransactionType.PYTHON_WEB, TransactionEntryPointType.PYTHON_WEB);
    }

    // The configuration element of this entry point is not named in the first commit.
    @Override
    protected String getElementName() {
        return null;
    }

    @Override
    protected MonitorLogger getTracker() {
        return MonitorLoggerFactory.getLogger();
    }
}
