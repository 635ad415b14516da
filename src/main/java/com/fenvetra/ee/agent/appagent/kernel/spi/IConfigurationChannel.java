/*
 * The read side of the controller channel. It gives the controller's address and version, the ids
 * and names the node has there, and the account identifiers. It also gives state flags and a hook
 * for listeners by property name.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.util.version.Version;

/**
 * The agent's channel to the controller: its identity there and the state of its registration.
 */
public interface IConfigurationChannel {

    /**
     * The registration state, including whether the next registration is full and any
     * reregistration ticket.
     */
    ConfigurationContext getConfigurationContext();

    String getControllerHost();

    int getControllerPort();

    String getComponentName();

    String getComponentNodeName();

    String getMachineID();

    /**
     * Node and component ids come both as strings and as longs (getNodeID, getComponentID).
     */
    String getNodeIDString();

    String getComponentIDString();

    long getComponentID();

    long getNodeID();

    String getApplicationID();

    String getServerID();

    String getVendorID();

    String getApplicationName();

    Version getControllerVersion();

    String getAccountKey();

    String getAccountKeyJava();

    String getAccountGUID();

    String getControllerGUID();

    /**
     * Listeners are kept by property name, as ConfigPropertyListener describes.
     */
    void addListener(String propertyName, ConfigPropertyListener listener);

    boolean isTestMode();

    boolean isAgentEnabled();

    boolean isRegistered();

    boolean isInitialized();

    boolean isInitializedAndAgentEnabled();

    boolean isStopReportingData();

    boolean isSelfService();

    boolean isSupportCrossAppCorrelation();

    SkewHandler getSkewHandler();

    int getFullConfigRequestsCount();

    void receivedContinuingTranFromSameComponent(String tierName);
}
