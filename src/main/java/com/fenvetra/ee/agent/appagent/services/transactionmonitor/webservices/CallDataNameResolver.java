/*
 * Builds a dotted application.tier.node name from a transaction context that must be a
 * WebServiceCallData; a context of any other type makes the cast throw ClassCastException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.RuntimeFlags;

import java.util.Map;

public class CallDataNameResolver
  extends ServiceNameResolver
{
  @Override
  public String resolveName(TransactionContext3 transactionContext3, Map<String, String> flags)
  {
    boolean bool = RuntimeFlags.secondaryToggle;
    WebServiceCallData localWebServiceCallData = (WebServiceCallData)transactionContext3;
    // Java string concatenation turns a null part into the text "null", so parts "app", null and
    // "n1" give "app.null.n1".
    String str = localWebServiceCallData.getApplicationName() + "." + localWebServiceCallData.getTierName() + "." + localWebServiceCallData.getNodeName();
    if (RuntimeFlags.primaryToggle) {
      RuntimeFlags.secondaryToggle = !bool;
    }
    return str;
  }
}
