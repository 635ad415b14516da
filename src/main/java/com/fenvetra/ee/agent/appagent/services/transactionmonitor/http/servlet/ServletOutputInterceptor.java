package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

/**
 * Registered by name for the bindings that name it: the servlet transaction interceptor under that name.
 */
public class ServletOutputInterceptor extends ServletTransactionInterceptor {
}
