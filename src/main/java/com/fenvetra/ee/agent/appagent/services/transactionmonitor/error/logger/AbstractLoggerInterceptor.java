/*
 * Builds the detail of an error through a chain of overridable steps. resolveDetail calls
 * buildMessage, which calls extractMessage, which calls extractMessageFromObject, which reads the
 * target through the inherited single-argument extractMessage. Only when that chain yields null
 * does it fall back to the throwable that the subclass's extractThrowable finds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Base class for interceptors of logger calls that carry a message and maybe a throwable: the error is named
 * after the logger, and its detail is the logged message, else the throwable's message.
 */
public abstract class AbstractLoggerInterceptor extends AbstractLoggerInterceptor2
{
    @Override
    protected String resolveName(Object target, String methodName, Object[] params, int index)
    {
        // Every argument but the target is ignored, so all calls on one logger share one error
        // name.
        return formatLogMessage(target, params);
    }

    @Override
    protected String resolveDetail(Object target, String entryPoint, String methodName, Object[] params, int index)
    {
        String message = buildMessage(target, methodName, params, index);
        // Only null triggers the fallback to the throwable; an empty message is returned as it is.
        if (message != null)
        {
            return message;
        }
        Throwable throwable = extractThrowable(target, methodName, params, index);
        return throwable == null ? null : extractMessage(throwable);
    }

    @Override
    protected String extractMessageFromObject(Object target, Object[] params)
    {
        return extractMessage(target);
    }

    /** The name of the error: the logger's name. */
    protected String formatLogMessage(Object target, Object[] params)
    {
        return getLoggerName(target);
    }

    protected String buildMessage(Object target, String methodName, Object[] params, int index)
    {
        return extractMessage(target, methodName, params, index);
    }

    protected String extractMessage(Object target, String methodName, Object[] params, int index)
    {
        return extractMessageFromObject(target, params);
    }

    protected abstract Throwable extractThrowable(Object target, String methodName, Object[] params, int index);

    protected String getLoggerName(Object target)
    {
        return InterceptorLogs.readName(target);
    }
}
