package com.fenvetra.ee.agent.runbook;

/**
 * What a runbook runs in, e.g. the MBean servers for JMX runbooks.
 */
public interface RunbookContext {
}
