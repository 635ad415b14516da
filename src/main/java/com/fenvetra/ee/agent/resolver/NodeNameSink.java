/*
 * Holds the names one agent registers under. The application name and the fixed flag are set once.
 * Tier and node names, the callback and the flags can change later and are volatile so other
 * threads see updates. setComponentName always marks the tier generated, and a non-null callback
 * marks the node self-service for good, since nothing here clears either flag. Node names arrive
 * through setNodeName or accept, which do the same thing.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.controller.api.constants.AgentType;

import java.util.HashMap;
import java.util.Map;

/**
 * The application, tier (component) and node names the agent registers under, and whoever resolves
 * them. A tier name set after creation counts as generated; names resolved through a callback mark a
 * self-service node.
 */
public class NodeNameSink {

    private final String applicationName;
    private volatile String componentName;
    private volatile String nodeName;
    private final boolean nodeNameFixed;
    private volatile boolean componentNameGenerated;
    private volatile boolean selfService;
    private volatile ResolverCallback resolverCallback;
    /**
     * Callers change this map directly through getNodeAttributes; unlike the other fields it is a
     * plain HashMap with no synchronization.
     */
    private final Map<String, String> nodeAttributes = new HashMap<String, String>();

    public NodeNameSink(String applicationName, String componentName, String nodeName, boolean nodeNameFixed) {
        this.applicationName = applicationName;
        this.componentName = componentName;
        this.nodeName = nodeName;
        this.nodeNameFixed = nodeNameFixed;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getTierName() {
        // Same value as getComponentName: tier and component are one field.
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
        // The flag is set even when the new name equals the constructor's name or is null.
        componentNameGenerated = true;
    }

    public boolean isComponentNameGenerated() {
        return componentNameGenerated;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /** Takes a node name a resolver found. */
    public void accept(String resolvedNodeName) {
        setNodeName(resolvedNodeName);
    }

    public boolean isNodeNameFixed() {
        return nodeNameFixed;
    }

    public Map<String, String> getNodeAttributes() {
        return nodeAttributes;
    }

    public ResolverCallback getResolverCallback() {
        return resolverCallback;
    }

    public void setResolverCallback(ResolverCallback resolverCallback) {
        this.resolverCallback = resolverCallback;
        // A null callback leaves the flag as it was, e.g. setting a callback and then null still
        // reads as self-service.
        if (resolverCallback != null) {
            selfService = true;
        }
    }

    public boolean isSelfService() {
        return selfService;
    }

    /** Whether the names an agent of that type registers with (application, tier, node) are all known. */
    public boolean isResolvedFor(AgentType type) {
        // True only when all three names are non-null, e.g. a sink made with a null node name
        // becomes resolved once setNodeName supplies one.
        return applicationName != null && componentName != null && nodeName != null;
    }
}
