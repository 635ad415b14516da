/*
 * Names a business transaction from a naming rule bound to the matched interceptor, and falls back
 * to the POJO definition's own custom matching when no rule is bound.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoBusinessTransactionDefinition;
import com.fenvetra.ee.agent.util.IdGenerator;

import java.util.Collections;

public class CustomNamingMatchHandler extends PojoBusinessTransactionDefinition
{
    public CustomNamingMatchHandler(AgentContext agentContext)
    {
        super(agentContext);
    }

    /**
     * matchResult serves as the interceptor id looked up in the BCI engine config; rc must be an
     * ExecutionContext because its environment is read through a cast.
     */
    @Override
    protected MatchResult findCustomMatch(TransactionContext3 rc, int matchResult,
            AgentContext atc, NamingContext context)
    {

        if (NamingRuleHelper.findNamingRule(atc.getInstrumentationContext().getBciEngineConfig(), matchResult) != null)
        {

            InterceptorBinding matchRule = NamingRuleHelper.findNamingRule(atc.getInstrumentationContext().getBciEngineConfig(), matchResult);
            MethodExecutionEnvironment mee = ((ExecutionContext)rc).getEnvironment();

            // The name comes from the intercepted call's object, class, method and arguments,
            // shaped by the rule's options.
            String name = com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NamingRuleHelper.buildName(
                mee.getInvokedObject(), 
                mee.getClassName(), 
                mee.getMethodName(), 
                mee.getParamValues(),  
                matchRule.getOptions());
            
            // Each hit gets a fresh id and exactly one name, so equal names still give distinct
            // results.
            MatchResult trcr = new MatchResult(IdGenerator.nextId());
            trcr.addNames(Collections.singleton(name));
            return trcr;
        }

        return super.findCustomMatch(rc, matchResult, atc, context);
    }
}
