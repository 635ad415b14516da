/*
 * Exposes the numeric id of the interceptor behind an exit point.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public interface ExitPointType
{
    int getInterceptorId();
}
