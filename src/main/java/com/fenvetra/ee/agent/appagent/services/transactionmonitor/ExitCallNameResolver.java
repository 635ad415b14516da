package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

public class ExitCallNameResolver
  extends AbstractNameResolver
{
  public ExitCallNameResolver() {}
  
  public String resolveName(TransactionContext3 context, Map<String, String> params)
  {
    NamedTransactionContext errorContext = (NamedTransactionContext)context;
    return errorContext.getName();
  }
}
