package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

/**
 * The interceptor bound to servlet and filter methods: the servlet transaction interceptor under the name the
 * bindings use (its interceptor id is the servlet interceptor's).
 */
public class ServletInterceptor extends ServletTransactionInterceptor {
}
