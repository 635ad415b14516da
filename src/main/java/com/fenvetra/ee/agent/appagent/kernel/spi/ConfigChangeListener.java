package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A listener for changes of a configuration file, kept by the configuration manager per file.
 */
public interface ConfigChangeListener {
}
