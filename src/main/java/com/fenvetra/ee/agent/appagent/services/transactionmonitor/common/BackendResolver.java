package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;

/** Gives an exit call the backend the controller resolved its identifying properties to, once there is one. */
final class BackendResolver {

    private BackendResolver() {
    }

    static void resolve(TransactionNode node) {
        ExitCallInfo info = node.getExitCallInfo();
        BusinessTransactionRegistry registry = AgentContext.getInstance().getBusinessTransactionRegistry();
        if (node.getBackendFQN() != null || info == null || registry == null || registry.getExitCallRegistry() == null) {
            return;
        }
        ExitPointDescriptor backend = registry.getExitCallRegistry().findResolvedBackend(info);
        if (backend != null) {
            node.setBackend(backend.getName());
        }
    }
}
