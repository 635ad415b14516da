/*
 * Registers dynamic service beans in the platform MBean server and tracks which service each
 * registered name belongs to, so the names can be listed and removed. It also finds whichever
 * known MBean server holds a given name.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Registers the management beans of the dynamic services in the platform MBean server and finds the server that
 * holds a bean.
 */
class MBeanServerSource extends MBeanManager {
    /**
     * Only registrations that came with a service are kept here.
     */
    private final Map<ObjectName, DynamicService> registered = new ConcurrentHashMap<ObjectName, DynamicService>();

    /**
     * @return the name the bean was registered under, or null if it could not be registered (yet)
     */
    ObjectName register(IDynamicMBeanBase bean, ObjectName name, DynamicService service) {
        try {
            // Uses the name the server returns, which JMX lets a bean change while it registers.
            ObjectName registeredName = ManagementFactory.getPlatformMBeanServer().registerMBean(bean, name).getObjectName();
            if (service != null) {
                registered.put(registeredName, service);
            }
            return registeredName;
        } catch (Exception e) {
            // Any failure, such as a bean already registered under the name, returns null and
            // records nothing.
            return null;
        }
    }

    void unregister(ObjectName name) {
        // Removed from the map first, so the name leaves the list even if unregistering fails.
        registered.remove(name);
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        } catch (Exception e) {
            // not registered
        }
    }

    String[] getDomainNames() {
        return ManagementFactory.getPlatformMBeanServer().getDomains();
    }

    /**
     * @return the names of the beans registered for dynamic services, comma separated
     */
    String getDynamicServiceObjectNames() {
        StringBuilder names = new StringBuilder();
        // The order follows the concurrent map and is not fixed; the result is an empty string
        // when nothing is registered.
        for (ObjectName name : registered.keySet()) {
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(name);
        }
        return names.toString();
    }

    MBeanServer findMBeanServer(ObjectName target) {
        // Servers known to MBeanServerFactory are searched first and the platform server last; the
        // result is null when none holds the name.
        for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
            if (server.isRegistered(target)) {
                return server;
            }
        }
        MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        return platform.isRegistered(target) ? platform : null;
    }
}
