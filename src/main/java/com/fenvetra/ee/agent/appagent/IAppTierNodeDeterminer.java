/*
 * Names the application, tier and node an agent reports under, for agents that start other agents,
 * and answers questions about what they support.
 */
package com.fenvetra.ee.agent.appagent;

import java.util.Collection;

/**
 * Determines the application, tier and node names an agent reports under, for agents that start other agents.
 */
public interface IAppTierNodeDeterminer {

    void setControllerConfigFile(String controllerConfigFile);

    /**
     * @return {application, tier, node}, or null if they are not resolved
     */
    String[] getAppTierNode();

    boolean isCompatibleWithJavaAgent(String version);

    /**
     * Runs a function picked by name; a name it does not handle ends in
     * UnsupportedOperationException.
     */
    Object executeGenericFunction(String methodName, Object... args) throws UnsupportedOperationException;

    boolean supportsBootstrapClassPath();

    Collection<ModifiedClassDefinition> getModifiedClassDefinitions();

    boolean supportsDottedJavaAgentVersion();
}
