/*
 * Builds a CredentialResolver with a single AgentSettingsProvider and wraps it in a
 * ConfigurationSource. The agent arguments come from the current ConfigurationContext. The source
 * is marked as a long wait exactly when a resolver callback is given.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.resolver.CredentialResolver;
import com.fenvetra.ee.agent.resolver.ResolverCallback;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Creates the source of the agent's controller settings.
 */
public class ConfigurationFactory {

    /**
     * @param appAgentName     the agent's install folder, named in the log
     * @param resolverCallback resolves the node's names while the application starts; when there is one, the
     *                         settings may take long to collect
     * @param accountKey       the account's access key
     */
    public static ConfigurationSource create(AgentLogger logger, String appAgentName, ResolverCallback resolverCallback,
                                             String accountKey) {
        ConfigurationContext context = AgentConfiguration.getCurrent();
        // With no current context the provider gets no agent arguments, so it reads settings from
        // the system properties and the configuration only.
        String agentProperties = context == null ? null : context.getAgentProperties();
        logger.info("Collecting the controller settings of the agent in " + appAgentName);
        CredentialResolver resolver = new CredentialResolver();
        resolver.addProvider(new AgentSettingsProvider(logger, resolverCallback, accountKey, agentProperties));
        return new ConfigurationSource(resolver, resolverCallback != null);
    }
}
