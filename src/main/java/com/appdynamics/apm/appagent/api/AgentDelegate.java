/*
 * Static lookups for instrumented code. The demarcator comes from the transaction monitor service,
 * and the end user monitoring delegate comes from the running agent's life cycle manager.
 */
package com.appdynamics.apm.appagent.api;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

/**
 * Where instrumented code finds the running agent's transaction demarcator and end user monitoring delegate.
 */
public class AgentDelegate {

    public static ITransactionDemarcator getTransactionDemarcator() {
        return TransactionMonitorService4.getTransactionDemarcator();
    }

    public static IEndUserMonitoringDelegate getEndUserMonitoringDelegate() {
        // The cast requires the life cycle manager to be an AgentKernel3; anything else throws
        // ClassCastException.
        AgentKernel3 kernel = (AgentKernel3) JavaAgent.getRunningInstance().getKernel().getLifeCycleManager();
        return kernel.getEndUserMonitoring();
    }
}
