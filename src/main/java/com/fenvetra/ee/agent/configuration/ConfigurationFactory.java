package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.resolver.CredentialResolver;
import com.fenvetra.ee.agent.resolver.ResolverCallback;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Creates the source of the agent's controller settings.
 */
public class ConfigurationFactory {

    /**
     * @param resolverCallback resolves the node's names while the application starts; when there is one, the
     *                         settings may take long to collect
     */
    public static ConfigurationSource create(AgentLogger logger, String appAgentName, ResolverCallback resolverCallback,
                                             String accountKey) {
        return new ConfigurationSource(new CredentialResolver(), resolverCallback != null);
    }
}
