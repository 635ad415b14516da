package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.HttpErrorInterceptor;

/**
 * Registered by name for the bindings that name it: the servlet error interceptor, which reports the error status
 * a response is given.
 */
public class HttpStatusInterceptor extends HttpErrorInterceptor {
}
