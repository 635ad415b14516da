/*
 * Static forwarding helpers: getMonitor and getInstance both return AgentContext.getInstance, and
 * getDelegate goes to TransactionMonitorService4. getThreadState builds a new state object on
 * every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/** Where the transaction interceptors reach the running transaction monitor and its entry point handlers. */
public final class TransactionMonitorServices {

    private TransactionMonitorServices() {
    }

    public static AgentContext getMonitor() {
        return AgentContext.getInstance();
    }

    public static AgentContext getInstance() {
        return AgentContext.getInstance();
    }

    public static EntryPointDelegate getDelegate(TransactionEntryPointType entryPointType) {
        return TransactionMonitorService4.getEntryPointDelegate(entryPointType);
    }

    public static TransactionThreadState getThreadState() {
        // Each call makes a new TransactionThreadState bound to the current AgentContext, so two
        // calls never share one through this method.
        return new TransactionThreadState(AgentContext.getInstance());
    }
}
