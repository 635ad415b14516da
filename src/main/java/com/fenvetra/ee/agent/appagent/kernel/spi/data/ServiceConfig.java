/*
 * Adds the class name and two jar paths to the inherited properties and XML change; all of them
 * are set once in the constructor and only read afterwards.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;

/**
 * A service's configuration together with where its class is found: the class name and the jars to load it from.
 */
public class ServiceConfig extends ConfigData {

    private final String className;
    private final String preJarPath;
    private final String serviceJarPath;

    public ServiceConfig(String className, String preJarPath, String serviceJarPath,
                         Map<String, String> properties, ConfigChange xmlConfig) {
        // The parent constructor runs first, so a null property map has already been replaced with
        // an empty one.
        super(properties, xmlConfig);
        this.className = className;
        this.preJarPath = preJarPath;
        this.serviceJarPath = serviceJarPath;
    }

    public String getClassName() {
        return className;
    }

    public String getPreJarPath() {
        return preJarPath;
    }

    public String getServiceJarPath() {
        return serviceJarPath;
    }

    /**
     * Returns this object itself, so a caller asking for the ConfigData gets the same instance,
     * not a copy.
     */
    public ConfigData getConfigData() {
        return this;
    }
}
