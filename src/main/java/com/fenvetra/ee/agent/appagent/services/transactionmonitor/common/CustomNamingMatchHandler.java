package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ProcessingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoMatchHandler;
import com.fenvetra.ee.agent.util.IdGenerator;

import java.util.Collections;

public class CustomNamingMatchHandler extends PojoMatchHandler
{
    public CustomNamingMatchHandler(AgentTransactionContext agentContext)
    {
        super(agentContext);
    }

    @Override
    protected RuleMatchResult resolveMatch(InterceptionContext rc, int matchResult,
            AgentTransactionContext atc, ProcessingContext context)
    {

        if (atc.getSettings().getCustomNamingConfig() != null)
        {

            NamingRule matchRule = NamingRuleHelper.findNamingRule(atc.getConfigManager().getConfiguration(), matchResult);
            MethodExecutionEnvironment mee = ((ExecutionContext)rc).getExecutionEnvironment();

            String name = com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NamingRuleHelper.buildName(
                mee.getInvokedObject(), 
                mee.getClassName(), 
                mee.getMethodName(), 
                mee.getParamValues(),  
                matchRule.getNamingConfig());
            
            RuleMatchResult trcr = new RuleMatchResult(IdGenerator.nextId());
            trcr.setMatchedNames(Collections.singleton(name));
            return trcr;
        }

        return super.resolveMatch(rc, matchResult, atc, context);
    }
}
