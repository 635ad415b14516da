package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/** Owner of the console listeners that print the JDBC instrumentation events while debugging. */
final class DebugListeners {
}
