/*
 * Names the event after the redirect rule and uses the path as its description: a rule "ErrPage"
 * with the path "/err/404" gives that name and that description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.HttpErrorEvent;

/** The error event of a request that was sent on to the error page of a redirect rule. */
public class HttpCallErrorEvent extends HttpErrorEvent {

    public HttpCallErrorEvent(ErrorRedirectRule rule, String path) {
        super(rule, rule.getName(), path);
    }
}
