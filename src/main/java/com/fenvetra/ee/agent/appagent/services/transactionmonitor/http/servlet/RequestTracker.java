/*
 * Keeps no state. trackRequest returns without reading its argument, so a null request is
 * accepted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

/** Is told of the servlet requests that opened a transaction record when discovered; keeps no count of them. */
public class RequestTracker {

    public void trackRequest(HttpRequestData request) {
    }
}
