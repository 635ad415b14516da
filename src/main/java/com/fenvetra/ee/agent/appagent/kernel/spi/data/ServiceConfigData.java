/*
 * Adds nothing to ConfigData; it gives the properties and the XML change a type of their own, with
 * the same null handling.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;

/**
 * The configuration data a monitor of a service is initialised with.
 */
public class ServiceConfigData extends ConfigData {

    public ServiceConfigData(Map<String, String> properties, ConfigChange xmlConfig) {
        super(properties, xmlConfig);
    }
}
