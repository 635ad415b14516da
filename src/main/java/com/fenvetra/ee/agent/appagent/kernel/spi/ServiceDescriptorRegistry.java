/*
 * Looks up service descriptors by name and keeps separate sets for enabled and disabled service
 * names.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;

import java.util.Set;

/**
 * The services the agent's configuration names: the enabled ones and the disabled ones, each with its descriptor.
 */
public interface ServiceDescriptorRegistry {

    /**
     * Descriptor of the named service; what an unknown name returns is up to the implementation.
     */
    ServiceInfo getDescriptor(String serviceName);

    /**
     * @return the names of the enabled services
     */
    Set<String> getServiceNames();

    /**
     * Names of the services the configuration lists but disables.
     */
    Set<String> getDisabledServiceNames();
}
