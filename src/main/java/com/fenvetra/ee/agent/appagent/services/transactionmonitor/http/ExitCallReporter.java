/*
 * Callback for reporting the expected request object together with its URI.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

public interface ExitCallReporter
{
    void reportExitCall(Object expectedRequest, String uri);
}
