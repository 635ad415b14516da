package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.runbook.RunbookContext;

/**
 * What JMX runbooks run in.
 */
public class JmxRunbookContext implements RunbookContext {
}
