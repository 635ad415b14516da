/*
 * A JmsMessageListenerInterceptor that differs only by having its own interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/** The entry point of a message a queue consumer is handed: the transaction starts as for a message listener. */
public class JmsConsumerInterceptor extends JmsMessageListenerInterceptor
{
    /**
     * Taken once, when the class is initialised, so every instance reports the same id.
     */
    private static final int consumerInterceptorId = FastInterceptorClassRegistry.getNextId();

    @Override
    public int getInterceptorId()
    {
        return consumerInterceptorId;
    }
}
