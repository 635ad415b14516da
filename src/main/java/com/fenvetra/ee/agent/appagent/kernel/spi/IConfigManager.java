/*
 * The central configuration contract. initialize is given the MBeanManager. Services then read
 * their ServiceConfig and register listeners by service name, for data, single properties, XML
 * changes and file changes.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;

import java.io.File;
import java.util.Collection;

/**
 * The agent's configuration: the configuration file, the services it names, the channel to the controller and the
 * listeners told of changes.
 */
public interface IConfigManager {

    void initialize(MBeanManager mbeanManager);

    IConfigurationChannel getIConfigChannel();

    File getAppAgentConfigFileToUse();

    ServiceConfig getServiceConfig(String serviceName);

    /**
     * Returns the CallRecord holding the enabled and disabled services and the starting state.
     */
    CallRecord getServiceBootstapInfo();

    void registerConfigDataChangeListener(String serviceName, ConfigDataListener listener);

    /**
     * The property overloads register the same listener for one name, for an array of names, or
     * for a collection of names.
     */
    void registerConfigPropertyChangeListener(String serviceName, String property, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(String serviceName, String[] properties, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(String serviceName, Collection<String> properties, ServicePropertyListener listener);

    /**
     * Untyped overload; which listener types it accepts is up to the implementation.
     */
    void registerConfigPropertyChangeListener(Object listener);

    void registerAgentXMLConfigChangeListener(String serviceName, ConfigListener listener);

    /**
     * The listener receives ConfigChangeListener callbacks for the file; the default methods
     * ignore whichever event it does not handle.
     */
    void registerConfigFileChange(String serviceName, ConfigChangeListener listener);

    String getNodeProperty(String propertyName);

    String getAgentRuntimeDir();

    void shutdown();
}
