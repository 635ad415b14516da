/*
 * Resolves a name for an intercepted call as the simple class name of the object the method ran
 * on, or null when the execution environment holds no invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;

import java.util.Map;

public class InvokedClassNameExtractor extends AbstractContextResolver {
    public String resolveName(TransactionContext3 callInfo,Map<String,String> metaMap) {
        // The callInfo must also be an ExecutionContext, or this cast throws a ClassCastException.
        MethodExecutionEnvironment ee = ((ExecutionContext)callInfo).getExecutionEnvironment();
        if (ee.getInvokedObject() != null) {
            return ee.getInvokedObject().getClass().getSimpleName();
        }
        return null;
    }
}
