/*
 * Receives the parsed hotspot configuration entry by entry. Method entries go straight to the
 * service's collector, transaction ids go to the service, and attributes stay in a map here.
 * Entries that arrive while the service has no collector are dropped, not queued. Two flags record
 * whether the configuration changed and whether it came from remote.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hotspot configuration the controller sends: the methods to collect hotspots of go to the hotspot service's
 * collector, the business transactions named are the ones hotspots are collected for.
 */
public class HotspotConfig {

    private final HotspotSnapshotService service;
    private final Map<String, String> attributes = new ConcurrentHashMap<String, String>();
    private volatile boolean remoteConfigured;
    private volatile boolean modified;

    HotspotConfig(HotspotSnapshotService service) {
        this.service = service;
    }

    // Configured by the agent's own configuration rather than by the controller
    public boolean isConfigured() {
        return modified && !remoteConfigured;
    }

    public void setRemoteConfigured(boolean remoteConfigured) {
        this.remoteConfigured = remoteConfigured;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void addEntry(String className, String methodName, boolean isExit, String transactionData,
                         String signature) {
        InfoPointConfigurator collector = service.getCollector();
        if (collector != null) {
            // The single method, transaction datum and signature are each wrapped in a one-element
            // list for the collector's list-based call.
            collector.addMethods(className, Collections.singletonList(methodName), isExit,
                    Collections.singletonList(transactionData), Collections.singletonList(signature));
        }
    }

    // The methods of every class whose name starts with the prefix
    public void addWildcardEntry(String classPrefix, String methodNames, boolean isExit, String transactionData) {
        InfoPointConfigurator collector = service.getCollector();
        if (collector != null) {
            collector.addMethodNames(classPrefix, methodNames);
        }
    }

    public void addAttribute(String name, String value) {
        // The map is a ConcurrentHashMap, so a null name or value throws NullPointerException.
        attributes.put(name, value);
    }

    public void addId(Long businessTransactionId) {
        // Unboxing a null id throws NullPointerException. The id is passed both as a number and as
        // its decimal text, e.g. 42 and "42".
        service.addExcludedTxn(businessTransactionId.longValue(), String.valueOf(businessTransactionId));
    }
}
