/*
 * Lets a handler ask which form a configuration comes in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

/** The configuration of an entry point, handed to its match point handler. */
public interface EntryPointConfig {

    EntryPointConfigurationType getConfigurationType();
}
