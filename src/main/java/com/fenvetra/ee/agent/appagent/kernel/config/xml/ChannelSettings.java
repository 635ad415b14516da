/*
 * Supplies, through getters only, the values a configuration channel is built from: where the
 * controller listens, how the node names itself there, the resolver that takes the node's names,
 * and optional properties to apply first.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.resolver.NodeNameSink;

import java.util.Map;

/**
 * What the configuration channel is created with: the controller's address and the node's names.
 */
public interface ChannelSettings {

    String getControllerHost();

    int getControllerPort();

    String getUniqueHostInformation();

    /** Extra "name=value" properties sent at a full registration, or null. */
    String[] getNodeProperties();

    String getNodeName();

    String getAgentVersion();

    /** A node name that must not be changed by the controller, or null. */
    String getUniqueNodeName();

    NodeNameSink getResolver();

    /** Agent properties to apply before the channel starts, or null. */
    Map<String, String> getStartupSettings();
}
