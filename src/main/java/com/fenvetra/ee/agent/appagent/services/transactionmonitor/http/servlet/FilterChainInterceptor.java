package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

/**
 * Bound to the filter chain's filter method (request, response): the request's transaction starts there as it does
 * at a servlet.
 */
public class FilterChainInterceptor extends ServletTransactionInterceptor {
}
