/*
 * Maps diagnostic data keys to ids the controller assigns, over a request and answer round trip.
 * resolve sorts items by the id known for their key, attachAll gathers the pending data of every
 * registered resolver into the outgoing request, and onResponseAll moves answered keys from
 * pending into ids. A key therefore resolves only on a resolve call made after the answer arrives.
 * All instances share one static list, which the constructor adds to and nothing in the class
 * removes from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;
import com.fenvetra.ee.util.collections.Pair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Resolves diagnostic data to the ids the controller gives it. The data goes to the controller with the agent's
 * next diagnostic data request ({@link #attachAll}), and the ids come back with its answer ({@link #onResponseAll});
 * until then a key is unresolved. A negative id is the controller's refusal: the key is suppressed.
 */
public class ErrorBatchResolver {

    /**
     * Copy-on-write, so the static attach and answer passes can iterate while new resolvers
     * register.
     */
    private static final List<ErrorBatchResolver> resolvers = new CopyOnWriteArrayList<ErrorBatchResolver>();

    private final IConfigurationChannel configurationChannel;
    private final Map<String, Long> ids = new ConcurrentHashMap<String, Long>();
    /**
     * A later item with the same key replaces the earlier one, so each key is sent once per
     * request.
     */
    private final Map<String, ApplicationDiagnosticData> pending = new ConcurrentHashMap<String, ApplicationDiagnosticData>();

    /** The ids resolved, by key, and the keys suppressed. */
    public static class Resolution extends Pair<Map<String, Long>, List<String>> {
        Resolution(Map<String, Long> ids, List<String> suppressed) {
            super(ids, suppressed);
        }

        public Map<String, Long> getIds() {
            return getFirst();
        }
    }

    public ErrorBatchResolver(IConfigurationChannel configurationChannel) {
        this.configurationChannel = configurationChannel;
        resolvers.add(this);
    }

    /** The ids known for the keys of the data and the keys suppressed; the others are sent with the next request. */
    public Resolution resolve(List<ApplicationDiagnosticData> data, Logger logger) {
        Map<String, Long> resolved = new ConcurrentHashMap<String, Long>();
        List<String> suppressed = new ArrayList<String>();
        for (ApplicationDiagnosticData item : data) {
            Long id = ids.get(item.getKey());
            // Example: with ids {a=5, b=-1} and data keys a, b and c, a resolves to 5, b is
            // suppressed and c waits in pending for the next request.
            if (id == null) {
                pending.put(item.getKey(), item);
            } else if (id < 0) {
                suppressed.add(item.getKey());
            } else {
                resolved.put(item.getKey(), id);
            }
        }
        if (logger.isDebugEnabled() && !pending.isEmpty()) {
            logger.debug(pending.size() + " diagnostic data waiting for ids from the controller");
        }
        // An empty result comes back as null rather than an empty map, so callers must check
        // before reading getIds.
        return new Resolution(resolved.isEmpty() ? null : resolved, suppressed);
    }

    /** Hands the data of every resolver that waits for ids to the request, while the agent is registered. */
    public static void attachAll(DiagnosticDataSource request) {
        List<ApplicationDiagnosticData> data = new ArrayList<ApplicationDiagnosticData>();
        for (ErrorBatchResolver resolver : resolvers) {
            // Resolvers whose channel is not initialized, or whose agent is disabled, keep their
            // pending data for a later request.
            if (resolver.configurationChannel.isInitializedAndAgentEnabled()) {
                data.addAll(resolver.pending.values());
            }
        }
        request.setApplicationDiagnosticData(data);
    }

    /** Takes the ids the controller answered the request with. */
    public static void onResponseAll(DiagnosticDataSource request) {
        Map<ApplicationDiagnosticDataType, Map<String, Long>> counts = request.getDiagnosticDataCounts();
        if (counts == null) {
            return;
        }
        // Each type's key map is matched against every resolver; only a resolver that had the key
        // pending takes the id, so an answer for a key no resolver sent is dropped.
        for (Map<String, Long> byKey : counts.values()) {
            for (ErrorBatchResolver resolver : resolvers) {
                for (Map.Entry<String, Long> entry : byKey.entrySet()) {
                    if (resolver.pending.remove(entry.getKey()) != null) {
                        resolver.ids.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /** Forgets the ids, as after the agent registers anew. */
    public void reset() {
        // Clearing pending also drops data not yet sent; those keys go out again only when resolve
        // sees them anew.
        ids.clear();
        pending.clear();
    }

    public void clear() {
        reset();
    }
}
