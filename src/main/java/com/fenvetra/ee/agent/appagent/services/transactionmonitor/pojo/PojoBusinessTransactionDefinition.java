/*
 * Describes the POJO kind of business transaction to the discovery framework in
 * AbstractTransactionDiscovery. It reports the POJO business-transaction and entry-point types and
 * hands out a PojoMatchRuleEvaluator as the match-point handler. The base class is built from the
 * AgentContext passed to the constructor. matchesEntryPoint answers false for every context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoBusinessTransactionDefinition extends AbstractTransactionDiscovery
{
    private static final Logger LOG;
    /**
     * Created once per instance, so every call to getMatchPointMatcher on the same definition
     * returns the same evaluator object.
     */
    private EntryPointHandler entryPointHandler = new PojoMatchRuleEvaluator();

    static {
        // The logger name is built once, when the class loads, by XOR-ing each character with a
        // key picked by its index modulo 5 and then interning the result.
        char[] encodedString = "".toCharArray();
        for (int i = 0, n = encodedString.length; i < n; i++) {
            char c = encodedString[i];
            switch (i % 5) {
                case 0: c ^= (char) 87; break;
                case 1: c ^= (char) 56; break;
                case 2: c ^= (char) 112; break;
                case 3: c ^= (char) 64; break;
                default: c ^= (char) 45;
            }
            encodedString[i] = c;
        }
        LOG = Logger.getLogger(new String(encodedString).intern());
    }

    public PojoBusinessTransactionDefinition(AgentContext agentContext) {
        super(agentContext);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    protected EntryPointHandler getMatchPointMatcher() {
        return entryPointHandler;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext3 txContext) {
        // Returns false whatever the context holds, so this method never reports a match for a
        // POJO entry point.
        return false;
    }
}
