/*
 * Handles discovery of plain-Java (POJO) business transactions by supplying the POJO transaction
 * and entry-point types to the shared discovery base class. The standard entry-point check always
 * returns false and no entry-point handler is supplied. Naming happens in findCustomMatch, which
 * builds a MatchResult from the agent identity, the target name resolved from the execution
 * context, and the target method names. Whether discovery runs is read from the POJO setting of
 * the TransactionMonitorService4 singleton on each check. The logger name is decoded once in the
 * static block and passed to the resolver when the target name is looked up.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentIdentity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;

public class PojoEntryPointDetector extends AbstractTransactionDiscovery
{
    private static final Logger logger;

    // Unmasks the embedded logger name with a repeating five-value XOR key.
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        logger = Logger.getLogger(new String(chars).intern());
    }

    /**
     * Passes the context unchanged to the base discovery class.
     */
    public PojoEntryPointDetector(AgentContext agentContext)
    {
        super(agentContext);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType()
    {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.POJO;
    }

    @Override
    protected EntryPointHandler getMatchPointMatcher()
    {
        // No entry-point handler is supplied for POJO discovery.
        return null;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext3 transactionContext)
    {
        // Always false, whatever the context; this check never reports a match for this detector.
        return false;
    }

    @Override
    protected MatchResult findCustomMatch(TransactionContext3 tx, int aBCRule, AgentContext runtimeContext, NamingContext resolvedNames)
    {
        // AgentFlags.enabled is read once at entry, so the toggle at the end uses this snapshot
        // even if the flag changes during the call.
        boolean agentFlag = AgentFlags.enabled;

        // Names are added in order: first the single resolved target name, then the target method
        // names.
        MatchResult discoveredEntryResolvableName = new MatchResult(AgentIdentity.get());
        // The cast requires tx to also be an ExecutionContext, otherwise a ClassCastException is
        // thrown before any name is added.
        discoveredEntryResolvableName.addNames(Collections.singleton(AppServerClassResolver.getTargetName((ExecutionContext) tx, logger)));
        discoveredEntryResolvableName.addNames(MethodNames.targetMethodName());
        if (agentFlag)
            AgentFlags.toggled = !AgentFlags.toggled;
        return discoveredEntryResolvableName;
    }

    @Override
    protected boolean isDiscoveryEnabled(NamingContext runtimeContext)
    {
        // Read on every call, so a change to the singleton's setting applies to the next check.
        return TransactionMonitorService4.getInstance().isPojoDiscoveryEnabled();
    }
}
