/*
 * Stores the values given at construction and hands most of them back unchanged, but a few getters
 * compute their result instead. The host information comes from SystemProperties.getHostName and
 * the agent version from the booted agent, both on every call, while the node properties and the
 * unique node name are always null. The application, tier, home and runtime folder values are read
 * only by toString.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.util.SystemProperties;

import java.util.Map;

/**
 * The channel settings the configuration manager collects at start.
 */
class ChannelParams implements ChannelSettings {

    private final String controllerHost;

    private final int controllerPort;

    private final String applicationName;

    private final String agentHome;

    private final String agentRuntimeDir;

    private final String tierName;

    private final String nodeName;

    private final NodeNameSink resolver;

    private final Map<String, String> startupSettings;

    ChannelParams(String controllerHost, int controllerPort, String applicationName, String agentHome,
                  String agentRuntimeDir, String tierName, String nodeName, NodeNameSink resolver,
                  Map<String, String> startupSettings) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.applicationName = applicationName;
        this.agentHome = agentHome;
        this.agentRuntimeDir = agentRuntimeDir;
        this.tierName = tierName;
        this.nodeName = nodeName;
        this.resolver = resolver;
        this.startupSettings = startupSettings;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public String getUniqueHostInformation() {
        return SystemProperties.getHostName();
    }

    public String[] getNodeProperties() {
        return null;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * AgentBootstrap.getAgent() must return an agent whenever this is called, since the version is
     * looked up on each request.
     */
    public String getAgentVersion() {
        return AgentBootstrap.getAgent().getVersion();
    }

    public String getUniqueNodeName() {
        return null;
    }

    public NodeNameSink getResolver() {
        return resolver;
    }

    /**
     * The map is returned as it was given, not copied, so a change made by either side is seen by
     * the other.
     */
    public Map<String, String> getStartupSettings() {
        return startupSettings;
    }

    /**
     * Host "h", port 8090, application "app", tier "web" and node "n1" start the text as "h:8090
     * application app tier web node n1 home".
     */
    public String toString() {
        return controllerHost + ":" + controllerPort + " application " + applicationName + " tier " + tierName
                + " node " + nodeName + " home " + agentHome + " runtime " + agentRuntimeDir;
    }
}
