/*
 * Names a transaction after the method being executed, read from the method execution environment
 * of the given context; the naming config map is not consulted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

public class MethodNameResolver extends AbstractContextResolver
{
    @Override
    public String resolveName(TransactionContext3 txContext, Map<String, String> namingConfig)
    {
        // The cast throws ClassCastException for any TransactionContext3 that is not an
        // ExecutionContext.
        ExecutionContext ctx = (ExecutionContext) txContext;
        MethodExecutionEnvironment listener = ctx.getEnvironment();
        return listener.getMethodName();
    }
}
