/*
 * A class and method matcher that takes its patterns from the POJO match rule of whichever
 * registered binding uses it as matcher. On first use it scans the interceptor registry of the
 * transaction monitor's instrumentation context for that binding and caches the rule. It then
 * tests class names against the rule's class match and method names against one entry of its
 * method matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.DefinitionMatchContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

/**
 * The match rule of a binding that selects what the POJO match rule of its own definition selects: the classes
 * whose name meets the rule's class match, and their methods whose name meets the rule's method match at the given
 * index. The rule is read from the definition of the binding the engine holds with this criteria; a rule without a
 * class or method match selects nothing.
 */
public class SelfMatchCriteria extends ClassMatcher2
{
    /**
     * Index into the rule's method match array; an index out of range gives no method match, so
     * nothing matches.
     */
    private final int methodMatchIndex;
    private volatile POJOMatchRule rule;

    public SelfMatchCriteria(int methodMatchIndex)
    {
        // The base matcher gets null patterns; both matches methods are overridden to use the rule
        // instead.
        super(null, null);
        this.methodMatchIndex = methodMatchIndex;
    }

    @Override
    public boolean matches(ClassInstrumentationEvent event)
    {
        POJOMatchRule selfRule = getRule();
        // A class is accepted only if the rule also has a method match at the index, so a rule
        // with two method matches and index 2 selects no class.
        return selfRule != null && selfRule.getClassMatch() != null && getMethodMatch(selfRule) != null
                && selfRule.getClassMatch().matchString(event.getName());
    }

    @Override
    public boolean matches(String methodName, String descriptor)
    {
        POJOMatchRule selfRule = getRule();
        StringMatch methodMatch = selfRule == null ? null : getMethodMatch(selfRule);
        return methodMatch != null && methodMatch.matchString(methodName);
    }

    private StringMatch getMethodMatch(POJOMatchRule selfRule)
    {
        StringMatch[] methodMatches = selfRule.getMethodMatch();
        return methodMatches != null && methodMatchIndex < methodMatches.length ? methodMatches[methodMatchIndex] : null;
    }

    /** The POJO match rule of the definition attached to the binding of this criteria, once it is registered. */
    private POJOMatchRule getRule()
    {
        // Until a rule is found, every call scans the registry again; a null result is not cached,
        // so a binding registered later is still picked up.
        if (rule == null)
        {
            for (InterceptorBinding binding : TransactionMonitorService.getTransactionMonitor().getInstrumentationContext()
                    .getInterceptorRegistry().getBindings())
            {
                BciConfigurable configurable = binding.getConfigurable();
                // The binding is found by identity of its matcher with this object; if several
                // qualify, the last one carrying a POJO rule wins.
                if (binding.getMatcher() == this && configurable instanceof DefinitionMatchContext)
                {
                    IMatchPointRule matchPointRule = ((DefinitionMatchContext) configurable).getDefinition().getMatchPointRule();
                    if (matchPointRule instanceof POJOMatchRule)
                    {
                        // The field is volatile, so a rule set by one thread is seen by others;
                        // two threads may both scan and set it.
                        rule = (POJOMatchRule) matchPointRule;
                    }
                }
            }
        }
        return rule;
    }
}
