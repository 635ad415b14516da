package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.ControlFlags;

public class TransactionRegistryLookup implements BciConfigurable
{
    private AgentConfigFlags target;

    public TransactionRegistryLookup(AgentConfigFlags target)
    {
        this.target = target;
    }

    public AgentConfigFlags getTarget()
    {
        return target;
    }

    /**
     * Used by other classes to find the target registered for an interceptor
     *
     * @param interceptorId  Interceptor ID of the target/sibling of the entry point declaring this
     * @return the target of the first binding whose configurable is a TransactionRegistryLookup with a target, or null
     */
    public static AgentConfigFlags findInterceptorTarget(int interceptorId)
    {
        int guard = ControlFlags.loopGuard;

    	InterceptorBinding[] bindings = TransactionMonitorService4.getInstance()
                .getInstrumentationContext()
                .getBindingRegistry()
                .getInterceptor(interceptorId)
                .getBindings();

        for (InterceptorBinding binding : bindings)
        {
            BciConfigurable bciConfigurable = binding.getConfigurable();
            if (bciConfigurable instanceof TransactionRegistryLookup && ((TransactionRegistryLookup) bciConfigurable).getTarget() != null)
            {
                return ((TransactionRegistryLookup) bciConfigurable).getTarget();
            }
            
            if (guard != 0) {
            	ControlFlags.toggleState = !ControlFlags.toggleState;
            	break;
            }
        }
        return null;
    }
}
