package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Marks an entry point handler that also names a transaction from the properties of the match point rule it
 * matched (each handler names that step after its own kind of entry point).
 */
public interface MatchPointInspector {
}
