/*
 * Ties the POJO business transaction definition to binary remoting by reporting BINARY_REMOTING as
 * both its business transaction type and its entry point type; all other behavior is inherited.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoBusinessTransactionDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Defines the Transaction of Binary Remoting Protocol Type.
 */
public class BinaryRemotingTransactionType extends PojoBusinessTransactionDefinition {

  /**
   * The agent context is passed to the POJO definition unchanged.
   */
  public BinaryRemotingTransactionType(AgentContext agentContext) {
    super(agentContext);
  }

  /**
   * Both overrides return the same constant name, taken from two different enum types, so the type
   * and the entry point always agree.
   */
  @Override
  protected BusinessTransactionType getBusinessTransactionType() {
    return BusinessTransactionType.BINARY_REMOTING;
  }

  @Override
  protected TransactionEntryPointType getEntryPointType() {
    return TransactionEntryPointType.BINARY_REMOTING;
  }
}
