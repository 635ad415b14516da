/*
 * Lists the forms an entry point configuration can take; XML is the only one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

/** The form an entry point's configuration comes in. */
public enum EntryPointConfigurationType {
    XML
}
