/*
 * Does nothing on method entry and acts on exit. On exit it looks up the agent context, its
 * current transaction and that transaction's GUID, and records the GUID with the throttle only
 * when all three are present.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;

/**
 * Hands the GUID of the thread's current transaction to the log context hooks when a hooked method returns.
 */
public class TransactionRuleInterceptor extends AbstractInterceptor {
    @Override
    public String getDescription() {
        return "Passes the current transaction's GUID to the log context hooks";
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int id) {
        // Returns null because no state is carried to the end callback; parameters are not
        // requested on entry either.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object returnValue, int id) {
        AgentContext agentContext = AgentContext.getInstance();
        // Each step tolerates a missing link: no agent context or no current transaction gives a
        // null GUID, and then nothing is recorded.
        TransactionContext transaction = agentContext == null ? null : agentContext.getCurrentTransaction();
        String guid = transaction == null ? null : transaction.getGuid();
        if (guid != null) {
            GuidLogThrottle.getInstance().recordGuid(guid);
        }
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }
}
