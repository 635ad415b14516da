/*
 * Collects the platform MBean server and every server the MBeanServerFactory knows into an ordered
 * set, then maps each domain name to the set of servers that register it. A server whose reads
 * fail is logged at debug level and the scan goes on with the next one. The implementation version
 * is read once, from the first server that answers, and kept for later scans.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.util.LoggerAdapter;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;

/**
 * Finds the JVM's MBean servers (the platform one and those created through the MBean server factory) and maps
 * each JMX domain to the servers that hold it.
 */
public class JmxServerScanner {

    private final LoggerAdapter logger;
    private final Object requester;
    private volatile String serverVersion;

    public JmxServerScanner(LoggerAdapter logger, Object requester) {
        this.logger = logger;
        this.requester = requester;
    }

    public Map<String, Set<MBeanServer>> scan() {
        // The linked set keeps the platform server first, so it supplies the version when it
        // answers, and it drops that server if the factory lists it again.
        Set<MBeanServer> servers = new LinkedHashSet<MBeanServer>();
        servers.add(ManagementFactory.getPlatformMBeanServer());
        // A null agent id asks the factory for all of its servers.
        List<MBeanServer> found = MBeanServerFactory.findMBeanServer(null);
        if (found != null) {
            servers.addAll(found);
        }
        Map<String, Set<MBeanServer>> domains = new HashMap<String, Set<MBeanServer>>();
        for (MBeanServer server : servers) {
            try {
                for (String domain : server.getDomains()) {
                    Set<MBeanServer> domainServers = domains.get(domain);
                    if (domainServers == null) {
                        domainServers = new HashSet<MBeanServer>();
                        domains.put(domain, domainServers);
                    }
                    domainServers.add(server);
                }
                // Once set, the version is never read again, not even by later scans. If
                // getDomains fails, none of that server's domains are added; if only the version
                // read fails, its domains stay.
                if (serverVersion == null) {
                    serverVersion = (String) server.getAttribute(MBeanServerDelegate.DELEGATE_NAME, "ImplementationVersion");
                }
            } catch (Exception e) {
                logger.debug("Could not read MBean server " + server + " for " + requester + ": " + e);
            }
        }
        return domains;
    }

    /**
     * @return the implementation version of the first MBean server scanned, or null before a scan
     */
    public String getServerVersion() {
        return serverVersion;
    }
}
