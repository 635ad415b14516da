/*
 * Singleton facade over the exit call registry of the current monitor, which is fetched afresh
 * through TransactionMonitorService4 on every call rather than cached. resolveComponent and
 * resolveForeign turn a registry descriptor into a ResolvedBackend, while getPendingBackends and
 * register read and feed the calls still waiting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedBackend;

import java.util.Collection;

/**
 * Looks up the resolutions the controller gave for the exit calls of other agents in the monitor's exit call
 * registry: a call resolved to a backend, or to a backend in another component (a tier or another application).
 */
public final class BackendResolver {

    private static final BackendResolver INSTANCE = new BackendResolver();

    private BackendResolver() {
    }

    public static BackendResolver getInstance() {
        return INSTANCE;
    }

    private static ExitCallRegistry registry() {
        return TransactionMonitorService4.getMonitor().getBusinessTransactionRegistry().getExitCallRegistry();
    }

    /** The backend the call was resolved to, named by its id; null when it has no such resolution. */
    public ResolvedBackend resolveComponent(ExitCallInfo info) {
        ExitPointDescriptor backend = registry().findResolvedBackend(info);
        // The first two arguments are both the descriptor's key string, and the last is always
        // false.
        return backend == null ? null : new ResolvedBackend(backend.getKeyString(), backend.getKeyString(), false);
    }

    /** The component the call's backend belongs to; null when the call has no such resolution. */
    public ResolvedBackend resolveForeign(ExitCallInfo info) {
        ExitCallRegistry registry = registry();
        // One registry reference serves all three lookups, so they all go to the same registry
        // even if the monitor's registry changes in between.
        ExitPointDescriptor backend = registry.getBackend(info);
        if (backend == null) {
            return null;
        }
        // The display name and the reuse flag are looked up in that registry by the backend's key,
        // only after the descriptor passed the null check.
        return new ResolvedBackend(backend.getKeyString(), registry.getBackendName(backend.getKey()),
                registry.getBackendState(backend.getKey()).isReuse());
    }

    public Collection<ExitCallInfo> getPendingBackends() {
        return registry().getUnresolvedInfos();
    }

    /** Keeps the call waiting for a resolution, or gives it the overflow backend of that name when too many wait. */
    public void register(ExitCallInfo info, String overflowBackendName) {
        registry().assignOverflowBackend(info, overflowBackendName);
    }
}
