/*
 * Holds a service's name, its dependency sets, its jar path and a ServiceConfig built once from
 * the class name, jar path, properties and XML configuration; none of these change after
 * construction.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A service as the agent's configuration (or a service folder) describes it.
 */
public class DefaultServiceInfo implements ServiceInfo {

    private final String name;

    private final ServiceConfig config;

    private final Set<String> requiredServices;

    private final Set<String> optionalServices;

    private final String jarPath;

    public DefaultServiceInfo(String name, String className, Set<String> requiredServices,
                              Set<String> optionalServices, Map<String, String> properties, String protocol,
                              String constructor, ConfigChange xmlConfig, String jarPath) {
        this.name = name;
        // The second ServiceConfig argument is always null here.
        this.config = new ServiceConfig(className, null, jarPath, properties, xmlConfig);
        // A null dependency set becomes an empty set, so callers can iterate without a null check;
        // a given set is kept as the same object, not copied.
        this.requiredServices = requiredServices != null ? requiredServices : Collections.<String>emptySet();
        this.optionalServices = optionalServices != null ? optionalServices : Collections.<String>emptySet();
        this.jarPath = jarPath;
    }

    public ServiceConfig getConfig() {
        return config;
    }

    /**
     * Returns the same object as getConfig.
     */
    public ServiceConfig getConfigData() {
        return config;
    }

    public Set<String> getRequiredServices() {
        return requiredServices;
    }

    public Set<String> getOptionalServices() {
        return optionalServices;
    }

    public String getJarPath() {
        return jarPath;
    }

    /**
     * Shows the name, then the class name in parentheses, such as "jmx (a.b.JmxService)".
     */
    public String toString() {
        return name + " (" + config.getClassName() + ")";
    }
}
