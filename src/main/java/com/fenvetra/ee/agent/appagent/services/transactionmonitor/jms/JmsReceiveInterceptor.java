/*
 * A JmsMessageListenerInterceptor that differs only by having its own interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/** The entry point of a message received: the transaction starts as for a message listener. */
public class JmsReceiveInterceptor extends JmsMessageListenerInterceptor
{
    /**
     * Taken once, when the class is initialised, so every instance reports the same id.
     */
    private static final int receiveInterceptorId = FastInterceptorClassRegistry.getNextId();

    @Override
    public int getInterceptorId()
    {
        return receiveInterceptorId;
    }
}
