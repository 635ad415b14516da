package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

/**
 * Bound to a servlet filter's filter method, whose first two arguments are the request and the response: the
 * request's transaction starts there as it does at a servlet.
 */
public class FilterInterceptor extends ServletTransactionInterceptor {
}
