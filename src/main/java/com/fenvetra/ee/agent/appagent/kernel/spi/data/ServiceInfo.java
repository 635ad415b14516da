/*
 * Has only getters: two give the service's configuration, two give the names of its required and
 * optional services, and one gives a jar path.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Set;

/**
 * What the kernel knows of a service before it starts it: its configuration and the services it depends on.
 */
public interface ServiceInfo {

    ServiceConfig getConfig();

    ServiceConfig getConfigData();

    Set<String> getRequiredServices();

    Set<String> getOptionalServices();

    String getJarPath();
}
