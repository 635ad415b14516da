/*
 * Immutable holder: the server, node and cluster names are fixed at construction and only read
 * back through the getters.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * Where in the application server's topology this JVM runs: its server and node, and the cluster when known.
 */
public class WebSphereServerInfo {

    private final String serverName;
    private final String nodeName;
    private final String clusterName;

    public WebSphereServerInfo(String serverName, String nodeName, String cellName, String clusterName, String profileName) {
        this.serverName = serverName;
        this.nodeName = nodeName;
        this.clusterName = clusterName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getClusterName() {
        return clusterName;
    }
}
