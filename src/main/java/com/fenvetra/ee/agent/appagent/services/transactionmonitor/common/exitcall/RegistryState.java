/*
 * Read-only view over one ExitCallResolution that renames its parts: call mappings as resolved
 * backends, exit calls as removed calls, the requested flag as the ignored-ids reset and the
 * requested ids as ignored ids. Nothing is copied, so later changes to the resolution show
 * through.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointDescriptor;
import com.fenvetra.ee.agent.util.ComponentKey;

import java.util.Collection;
import java.util.Map;

/** The state the registry takes from a resolution: resolved backends and their states, calls no longer pending. */
public class RegistryState {

    private final ExitCallResolution resolution;

    public RegistryState(ExitCallResolution resolution) {
        this.resolution = resolution;
    }

    public Map<ExitCallInfo, ExitPointDescriptor> getResolvedBackends() {
        return resolution.getCallMappings();
    }

    public Map<ComponentKey, BackendState> getBackendStates() {
        return resolution.getBackendStates();
    }

    public Collection<ExitCallInfo> getRemovedCalls() {
        return resolution.getExitCalls();
    }

    /**
     * True once addRequestedEntities has run, even if it found no id to ignore.
     */
    public boolean isIgnoredIdsReset() {
        return resolution.isRequested();
    }

    public Collection<Long> getIgnoredIds() {
        return resolution.getRequestedIds();
    }
}
