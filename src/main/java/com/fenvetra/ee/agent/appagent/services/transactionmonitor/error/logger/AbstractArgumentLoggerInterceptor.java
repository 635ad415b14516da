/*
 * Gives variable-argument logger interceptors a registry id and names from their class. It reads
 * the message as the first String argument. It reads the throwable from the last argument, or from
 * the last element of a trailing array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Base of the interceptors of logger calls whose arguments vary: the message is the first text argument, the
 * throwable the last argument, or the last element of a trailing argument array, when it is one.
 */
abstract class AbstractArgumentLoggerInterceptor extends AbstractLoggerInterceptor
{
    /**
     * Each instance takes a new id from the registry when it is constructed.
     */
    private final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return getClass().getSimpleName();
    }

    public String getDescription()
    {
        return getClass().getSimpleName();
    }

    @Override
    protected String extractMessage(Object target, String methodName, Object[] params, int index)
    {
        // The first String wins wherever it sits: (obj, "a", "b") yields "a", and no String yields
        // null.
        for (Object param : params)
        {
            if (param instanceof String)
            {
                return (String) param;
            }
        }
        return null;
    }

    @Override
    protected Throwable extractThrowable(Object target, String methodName, Object[] params, int index)
    {
        // An empty parameter list yields no throwable.
        Object last = params.length == 0 ? null : params[params.length - 1];
        // A non-empty trailing array is looked into: ("m", [x, ex]) gives ex, while an empty array
        // is itself the last value and gives null.
        if (last instanceof Object[] && ((Object[]) last).length > 0)
        {
            Object[] values = (Object[]) last;
            last = values[values.length - 1];
        }
        // Any last value that is not a Throwable gives null.
        return last instanceof Throwable ? (Throwable) last : null;
    }
}
