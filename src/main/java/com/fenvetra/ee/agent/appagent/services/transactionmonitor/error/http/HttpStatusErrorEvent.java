/*
 * Names the event after the matching rule and uses the status code text as its description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.HttpErrorEvent;

/** The error event of a response whose status an HTTP error rule matched. */
public class HttpStatusErrorEvent extends HttpErrorEvent {

    public HttpStatusErrorEvent(HttpErrorRule rule, String statusCode) {
        super(rule, rule.getName(), statusCode);
    }
}
