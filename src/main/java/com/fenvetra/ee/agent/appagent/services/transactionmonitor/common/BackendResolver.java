/*
 * Fills in a node's backend from one of two sources: the node's own weight when it has no exit
 * call info, or the registry's resolved descriptor when it has.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;

/**
 * Gives an exit call the backend the controller resolved it to, named by the backend's component id: the id the
 * detector found in the registry's caches (the node's weight), or the resolution of its identifying properties.
 */
final class BackendResolver {

    private BackendResolver() {
    }

    static void resolve(TransactionNode node) {
        // A node that already has a backend FQN is not resolved again.
        if (node.getBackendFQN() != null) {
            return;
        }
        ExitCallInfo info = node.getExitCallInfo();
        if (info == null) {
            // A positive weight becomes the backend as text, so weight 42 gives backend "42"; zero
            // or a negative weight leaves the backend unset.
            if (node.getWeight() > 0L) {
                node.setBackend(String.valueOf(node.getWeight()));
            }
            return;
        }
        BusinessTransactionRegistry registry = AgentContext.getInstance().getBusinessTransactionRegistry();
        // While the registry or its exit call registry is missing, the node stays unresolved and
        // no error is raised.
        if (registry == null || registry.getExitCallRegistry() == null) {
            return;
        }
        ExitPointDescriptor backend = registry.getExitCallRegistry().findResolvedBackend(info);
        // Both the weight and the backend key come from the resolved descriptor; when nothing
        // matches, neither changes.
        if (backend != null) {
            node.setWeightFrom(backend);
            node.setBackend(backend.getKeyString());
        }
    }
}
