package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataItem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCallData;

/** The data of the web service call a transaction entered by. */
public class WebServiceDataFormatter implements TransactionDataItem {

    private final WebServiceCallData callData;

    public WebServiceDataFormatter(WebServiceCallData callData) {
        this.callData = callData;
    }
}
