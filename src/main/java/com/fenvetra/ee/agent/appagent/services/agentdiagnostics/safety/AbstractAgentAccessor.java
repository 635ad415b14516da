/*
 * Gives safety checks shared lookups into the transaction monitor: the error budget service behind
 * its error processor, the call context registered under an id, and that service's error entries.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.CallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

import java.util.Collection;

abstract class AbstractAgentAccessor implements SafetyCheck {
    protected ErrorBudgetService getDiagnostics() {
        // Resolved from the singleton on each call; nothing is held here.
        return TransactionMonitorService4.getInstance().getErrorProcessor().getSafetyGuard();
    }

    protected CallContext getBciEngine(int id) {
        return TransactionMonitorService4.getInstance().getInstrumentationContext().getRegistry().getCallContext(id);
    }

    protected Collection<ErrorEntry> getEntries() {
        return this.getDiagnostics().getEntries().values();
    }
}
