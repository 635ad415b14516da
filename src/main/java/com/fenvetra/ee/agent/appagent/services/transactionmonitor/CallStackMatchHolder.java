/*
 * Wraps a TransactionConfigHolder so it can be attached to an interceptor binding as its
 * configurable, and finds it again later from the interceptor registered for a match point.
 * findCallStack walks that interceptor's bindings and returns the holder from a binding whose
 * configurable is of this type, or null when the scan finds none.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;

public class CallStackMatchHolder
    implements BciConfigurable
{
    private TransactionConfigHolder callStack;

    public CallStackMatchHolder(TransactionConfigHolder callStack)
    {
        this.callStack = callStack;
    }

    public TransactionConfigHolder getCallStack()
    {
        return callStack;
    }

    // returns the call stack held by the first binding of the match point that carries one
    public static TransactionConfigHolder findCallStack(int txnMpHashCode)
    {
        int flagNd = com.fenvetra.ee.agent.util.AgentFlags.flagNd;

        // The registry chain is called without null checks, so the hash code must name an
        // interceptor in the registry.
        for(InterceptorBinding binding : TransactionMonitorService4.getInstance().getInstrumentationContext().getInterceptorRegistry().getInterceptor( txnMpHashCode )
                .getBindings() )
        {
            BciConfigurable configurable = binding.getConfigurable();

            if (configurable instanceof CallStackMatchHolder)
            {
                return ((CallStackMatchHolder) configurable).getCallStack();
            }

            // When the flag read at entry is nonzero, the scan stops after the first binding that
            // does not match.
            if (flagNd != 0) {
                break;
            }
        }

        if (AgentFlags.stateA) {
            AgentFlags.flagNd = flagNd + 1;
        }

        return null;

    }
}
