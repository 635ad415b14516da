/*
 * Keeps two insertion-ordered maps from service name to a DefaultServiceInfo. Adding a name to one
 * map removes it from the other, so a name is enabled or disabled but never both, and the last add
 * wins. Lookups try the enabled map first, and the agent counts as enabled while that map holds
 * any name.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.CallRecord;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The services the agent's configuration file names, enabled and disabled, in the order they are read.
 */
public class ServiceBootstrapRegistry implements CallRecord {

    private final Map<String, ServiceInfo> enabled = new LinkedHashMap<String, ServiceInfo>();

    private final Map<String, ServiceInfo> disabled = new LinkedHashMap<String, ServiceInfo>();

    public void addEnabledService(String name, String className, Set<String> requiredServices,
                                  Set<String> optionalServices, Map<String, String> properties, String protocol,
                                  String constructor, ConfigChange xmlConfig) {
        // Removing the name first keeps the two maps apart. Re-adding a name already in enabled
        // keeps its first position, while a name moved back from disabled goes to the end: enable
        // A, enable B, disable A, enable A leaves the order B, A.
        disabled.remove(name);
        enabled.put(name, new DefaultServiceInfo(name, className, requiredServices, optionalServices, properties,
                protocol, constructor, xmlConfig, null));
    }

    public void addDisabledService(String name, String className, Set<String> requiredServices,
                                   Set<String> optionalServices, Map<String, String> properties, String protocol,
                                   String constructor, ConfigChange xmlConfig) {
        enabled.remove(name);
        disabled.put(name, new DefaultServiceInfo(name, className, requiredServices, optionalServices, properties,
                protocol, constructor, xmlConfig, null));
    }

    /**
     * Returns null when neither map holds the name.
     */
    public ServiceInfo getDescriptor(String serviceName) {
        ServiceInfo info = enabled.get(serviceName);
        return info != null ? info : disabled.get(serviceName);
    }

    public ServiceConfig getServiceConfig(String serviceName) {
        ServiceInfo info = getDescriptor(serviceName);
        return info != null ? info.getConfig() : null;
    }

    /**
     * Returns a live view of the enabled names in the order they were read, not a copy, so later
     * adds show up in it.
     */
    public Set<String> getServiceNames() {
        return enabled.keySet();
    }

    public Set<String> getDisabledServiceNames() {
        return disabled.keySet();
    }

    /**
     * @return whether the agent starts enabled: the configuration enables at least one service
     */
    public boolean getState() {
        return !enabled.isEmpty();
    }
}
