/*
 * Looks up a naming scheme by its type string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

/** Gives the naming scheme of a given type, with which a monitor names its discovered transactions. */
public interface ConfigSource {

    AgentConfig getNamingScheme(String type);
}
