package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import java.util.Map;

/** Names a web framework action's transaction after the action's name. */
public class PojoTransactionNamer extends AbstractContextResolver {
   public String resolveName(TransactionContext3 entry, Map<String, String> properties) {
      StrutsActionContext pojoEntry = (StrutsActionContext)entry;
      return pojoEntry.getActionName();
   }
}
