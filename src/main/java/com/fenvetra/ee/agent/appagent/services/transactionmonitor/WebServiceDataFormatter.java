/*
 * Copies the request path of the web service call that started the transaction into a request
 * segment, and leaves the segment's URL unset when the call cannot give a path.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataItem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCallData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

/** The data of the web service call a transaction entered by. */
public class WebServiceDataFormatter implements TransactionDataItem {

    private final WebServiceCallData callData;

    public WebServiceDataFormatter(WebServiceCallData callData) {
        this.callData = callData;
    }

    // The path the web service was called by, where the call's provider answers one
    public void writeTo(RequestSegmentData segment) {
        // Only an UnsupportedOperationException is absorbed here; any other exception from reading
        // the path reaches the caller.
        try {
            segment.setUrl(callData.getRequestPath());
        } catch (UnsupportedOperationException e) {
            // no provider of the call's names answers a path
        }
    }
}
