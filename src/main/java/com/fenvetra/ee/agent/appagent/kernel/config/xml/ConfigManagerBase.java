package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * Base of the agent's configuration managers.
 */
public abstract class ConfigManagerBase {
}
