package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/** Owner of the console listener that prints the JDBC instrumentation events while debugging. */
final class JdbcInstrumentationSupport {
}
