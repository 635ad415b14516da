package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/** Where the exit call rules are read from, such as the XML configuration. */
public interface ExitCallRuleSource {
}
