package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A part of the transaction monitor that is configured from the service's configuration and then started on the
 * instrumentation engine, where it applies its rules.
 */
public interface TransactionMonitorService3 {
}
