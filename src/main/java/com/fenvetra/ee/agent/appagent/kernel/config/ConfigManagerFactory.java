/*
 * Stores the agent properties on the given context, then builds an AgentConfigManager from the
 * install and runtime folders, the shared scheduler of AgentConfiguration, the resolver callback
 * and the config folder.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationContext;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.resolver.ResolverCallback;

import java.io.File;

/**
 * Creates the agent's configuration manager, which reads the configuration file of the install folder.
 */
public class ConfigManagerFactory {

    public static IConfigManager create(String installDir, String agentRuntimeDir, String logsDir, String agentId,
                                        ConfigurationContext context, ResolverCallback resolverCallback,
                                        String agentProperties) throws ConfigurationException {
        // The config folder is the install folder joined to DefaultAgentKernel.configDirName with
        // the platform separator; an install folder a gives a, then the separator, then that name.
        String configDir = installDir + File.separator + DefaultAgentKernel.configDirName;
        context.setAgentProperties(agentProperties);
        return new AgentConfigManager(installDir, agentRuntimeDir, null, null, AgentConfiguration.getScheduler(),
                resolverCallback, configDir);
    }
}
