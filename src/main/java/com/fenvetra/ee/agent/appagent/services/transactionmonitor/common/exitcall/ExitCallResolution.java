/*
 * Mutable holder that a resolver fills and RegistryState reads. Every getter returns the live
 * collection, so callers fill it in place: ExitCallResolverBase puts backend states and requested
 * ids straight into it. The collections are plain HashMap, ArrayList and HashSet without
 * synchronization, and toString shows only the call mappings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointDescriptor;
import com.fenvetra.ee.agent.util.ComponentKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the controller answered about unresolved exit calls: the calls it resolved, for each the backend or other
 * application it goes to, and the state of each resolved backend.
 */
public class ExitCallResolution {

    private final Map<ExitCallInfo, ExitPointDescriptor> callMappings = new HashMap<ExitCallInfo, ExitPointDescriptor>();

    /**
     * RegistryState hands this list on as the calls to remove.
     */
    private final List<ExitCallInfo> exitCalls = new ArrayList<ExitCallInfo>();

    private final Map<ComponentKey, BackendState> backendStates = new HashMap<ComponentKey, BackendState>();

    private final Set<Long> requestedIds = new HashSet<Long>();

    /**
     * False until addRequestedEntities sets it, which it does even when no id was added;
     * RegistryState reports it as isIgnoredIdsReset.
     */
    private boolean requested;

    public Map<ExitCallInfo, ExitPointDescriptor> getCallMappings() {
        return callMappings;
    }

    public List<ExitCallInfo> getExitCalls() {
        return exitCalls;
    }

    public Map<ComponentKey, BackendState> getBackendStates() {
        return backendStates;
    }

    /** The ids the controller asked about; set once the request's entities were taken. */
    public Set<Long> getRequestedIds() {
        return requestedIds;
    }

    public boolean isRequested() {
        return requested;
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    @Override
    public String toString() {
        return callMappings.toString();
    }
}
