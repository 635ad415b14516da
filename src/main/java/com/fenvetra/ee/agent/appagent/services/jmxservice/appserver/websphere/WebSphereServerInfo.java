package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * Where in the application server's topology this JVM runs: its server, node and cell, and the cluster and
 * profile when known.
 */
public class WebSphereServerInfo {

    private final String serverName;
    private final String nodeName;
    private final String cellName;
    private final String clusterName;
    private final String profileName;

    public WebSphereServerInfo(String serverName, String nodeName, String cellName, String clusterName, String profileName) {
        this.serverName = serverName;
        this.nodeName = nodeName;
        this.cellName = cellName;
        this.clusterName = clusterName;
        this.profileName = profileName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getCellName() {
        return cellName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getProfileName() {
        return profileName;
    }
}
