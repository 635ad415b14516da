/*
 * Contract for components that take a transaction match-point configuration through configure and
 * offer a separate validate step.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

public abstract interface MatchPointConfigurable
{
  public abstract void configure(TransactionMatchPointConfig TransactionMatchPointConfig);
  
  public abstract void validate();
}
