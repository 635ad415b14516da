/*
 * Names a POJO transaction as the invoked object's runtime class name, a dot and the invoked
 * method's name, both read from the context's method execution environment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.util.Map;

public class PojoMethodNameResolver implements AgentConfig {
    @Override
    public String computeName(TransactionContext3 txContext, Map<String, String> discoveryRules) {
        boolean _r=AgentFlags.checkFlag;
        // The cast requires an ExecutionContext; the discoveryRules map is not read.
        MethodExecutionEnvironment methodEnv = ((ExecutionContext) txContext).getMethodExecutionEnvironment();

        if (methodEnv.getInvokedObject() != null)
            return ReflectionUtil.getClassName(methodEnv.getInvokedObject().getClass()) + '.' + methodEnv.getMethodName();
        if (AgentFlags.toggleState) {AgentFlags.checkFlag=!_r;}
        return null;
    }
}
