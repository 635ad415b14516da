package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** An exit call that is in progress at the top of a transaction's call graph. */
public interface ActiveExitCall {
}
