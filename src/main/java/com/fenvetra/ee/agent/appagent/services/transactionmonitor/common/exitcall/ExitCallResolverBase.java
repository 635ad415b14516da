/*
 * Template for resolvers: a subclass picks its requests with isApplicable and builds a
 * ResolutionResult with resolve, and initFromConfig runs the shared path around that. The path
 * adds the request's deleted backend ids to the removed ids, logs the result at debug level,
 * restores the registry's state from it, then offers each call id to the registry as pending. The
 * helpers below fill an ExitCallResolution and read backend ids out of the request's maps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Takes one kind of the controller's answer about exit calls: reads the resolutions out of a configuration request
 * and hands them to the registry. The dispatcher hands each request to the first resolver it applies to.
 */
public abstract class ExitCallResolverBase {

    protected final ExitCallRegistry registry;

    protected ExitCallResolverBase(ExitCallRegistry registry) {
        this.registry = registry;
    }

    public abstract String getName();

    public abstract boolean isApplicable(RestRequest request);

    protected abstract Logger getLogger();

    public abstract ResolutionResult resolve(RestRequest request);

    /** Stamps the request with the time of the configuration this resolver last took; a plain resolver has none. */
    public void applyTimestamp(RestRequest request) {
    }

    public void initFromConfig(RestRequest request) {
        ResolutionResult result = resolve(request);
        // Deleted backends are removed whatever the subclass resolved: a request deleting backends
        // 7 and 9 adds both to the removed ids.
        result.getRemovedBackendIds().addAll(backendIds(request.getDeletedEntities()));
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(getName() + ": " + result);
        }
        registry.restoreState(result);
        // Runs only after restoreState, so the pending ids are offered once the new state is in
        // place.
        for (Long id : result.getCallIds()) {
            registry.addPendingIdIfNotIgnored(id);
        }
    }

    /** Records the backend state of a resolved call: the component it belongs to. */
    protected void registerResolution(ExitCallResolution resolution, ComponentKey parentKey, ComponentKey callKey,
                                      boolean reuse) {
        resolution.getBackendStates().put(callKey, new BackendState(parentKey, reuse));
    }

    /** The backend ids the request names. */
    protected Set<Long> collectCallIds(RestRequest request) {
        return backendIds(request.getEntityIdsByType());
    }

    /** Takes the backend ids the request names that the resolution leaves unresolved: the registry ignores them. */
    protected void addRequestedEntities(RestRequest request, ExitCallResolution resolution) {
        for (Long id : collectCallIds(request)) {
            // ComponentKey equality decides the match: if the request names 5 and 6 and only 5 has
            // a backend state, only 6 is recorded.
            if (!resolution.getBackendStates().containsKey(new ComponentKey(id))) {
                resolution.getRequestedIds().add(id);
            }
        }
        resolution.setRequested(true);
    }

    private static Set<Long> backendIds(Map<?, ?> idsByType) {
        Set<Long> ids = new HashSet<Long>();
        // A null map, a missing BACKEND entry or a value that is not a Collection all give an
        // empty set.
        Object backendIds = idsByType == null ? null : idsByType.get(EntityType.BACKEND.toString());
        if (backendIds instanceof Collection) {
            for (Object id : (Collection<?>) backendIds) {
                // Each element must be a Number, of any width; any other type throws
                // ClassCastException.
                ids.add(((Number) id).longValue());
            }
        }
        return ids;
    }
}
