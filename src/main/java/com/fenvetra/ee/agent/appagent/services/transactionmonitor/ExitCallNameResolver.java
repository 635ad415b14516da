/*
 * Names a transaction after the simple class name of its context, which it casts to
 * StrutsActionContext; params is ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

public class ExitCallNameResolver
  extends AbstractContextResolver
{
  public ExitCallNameResolver() {}
  
  public String resolveName(TransactionContext3 context, Map<String, String> params)
  {
    // Any other context type throws ClassCastException.
    StrutsActionContext errorContext = (StrutsActionContext)context;
    return errorContext.getSimpleClassName();
  }
}
