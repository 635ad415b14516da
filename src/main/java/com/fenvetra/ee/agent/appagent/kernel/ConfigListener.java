package com.fenvetra.ee.agent.appagent.kernel;

/**
 * A listener for the configuration data of a service; the configuration channel keeps it by property name and hands
 * it each configuration request and answer (see {@link ConfigDataChangeListener}).
 */
public interface ConfigListener extends ConfigDataChangeListener {
}
