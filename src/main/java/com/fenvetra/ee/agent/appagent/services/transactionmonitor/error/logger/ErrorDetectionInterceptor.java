/*
 * Treats the intercepted target itself as the logged throwable: both overrides return null unless
 * the target is a Throwable, and neither reads the params or the index.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** A method of a throwable: the throwable itself is the error, its message the detail. */
public class ErrorDetectionInterceptor extends AbstractArgumentLoggerInterceptor
{
    @Override
    protected String extractMessage(Object target, String methodName, Object[] params, int index)
    {
        return target instanceof Throwable ? ((Throwable) target).getMessage() : null;
    }

    @Override
    protected Throwable extractThrowable(Object target, String methodName, Object[] params, int index)
    {
        return target instanceof Throwable ? (Throwable) target : null;
    }
}
