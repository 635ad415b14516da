/*
 * Gives subclasses one shared check of agent status, read fresh from the transaction monitor on
 * each call. The agent counts as disabled unless it is both initialized and enabled, so a check
 * made while it is still starting up also reports disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

public abstract class AgentDisabledCheck
{

  protected boolean isAgentDisabled()
  {
    return !TransactionMonitorService4.getTransactionMonitor().getAgentStatus().isInitializedAndAgentEnabled();
  }
}
