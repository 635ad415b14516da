/*
 * The final fields pair a property map with an XML change; the three change getters return the
 * same object, which may be null.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A service's configuration: its properties and the XML part of its entry in the agent's configuration file.
 */
public class ConfigData {

    private final Map<String, String> properties;
    private final ConfigChange xmlConfig;

    public ConfigData(Map<String, String> properties, ConfigChange xmlConfig) {
        // A null map becomes an empty one, so getProperties never returns null; a map that is
        // passed in is kept as is, not copied, so later changes to it show here.
        this.properties = properties != null ? properties : new HashMap<String, String>();
        this.xmlConfig = xmlConfig;
    }

    public Map getProperties() {
        return properties;
    }

    public ConfigChange getXmlConfig() {
        return xmlConfig;
    }

    public ConfigChange getChange() {
        return xmlConfig;
    }

    public ConfigChange getConfig() {
        return xmlConfig;
    }
}
