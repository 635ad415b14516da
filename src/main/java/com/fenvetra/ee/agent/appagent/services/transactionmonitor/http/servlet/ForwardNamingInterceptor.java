package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

/**
 * Bound to a request dispatcher's forward method (request, response): a request that reaches the forward without a
 * transaction gets one there, named from the forwarded request.
 */
public class ForwardNamingInterceptor extends ServletTransactionInterceptor {
}
