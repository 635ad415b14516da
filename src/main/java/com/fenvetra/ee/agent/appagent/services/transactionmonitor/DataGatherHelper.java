/*
 * Runs data gathering for the bindings attached to an interceptor id, but only for a binding whose
 * configurable is a TransactionEntry keyed to the current request's business transaction. The
 * public gather gets the bindings through PojoDataGathererManager, and the private overload checks
 * each one before calling the collector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;

public class DataGatherHelper
{
  public static void gather(DataCollector collector, Object object, String className, String methodName, Object[] params, Throwable throwable, Object returnValue, int interceptorId)
  {
    int dispatchFlag = AgentFlags.dispatchFlag;
    InterceptorBinding[] bindings = PojoDataGathererManager.lookupInterceptor(interceptorId).getBindings();
    // A single binding is handled directly; with dispatchFlag zero the method returns without
    // entering the loop.
    if (bindings.length == 1) {
      gather(collector, object, className, methodName, params, throwable, returnValue, bindings[0]);
      if (dispatchFlag == 0) return;
    }

    for (InterceptorBinding binding : bindings) {
      gather(collector, object, className, methodName, params, throwable, returnValue, binding);
      if (dispatchFlag != 0) break;
    }
  }

  private static void gather(DataCollector collector, Object dataObject, String className, String methodName, Object[] params, Throwable throwable, Object returnValue, InterceptorBinding binding)
  {
    BciConfigurable configurable = binding.getConfigurable();
    if ((configurable instanceof TransactionEntry)) {
      TransactionEntry entry = (TransactionEntry)configurable;
      TransactionContext2 transactionContext = AgentContext.getCurrent().getRequestContext();
      // Gathering needs a request context, a non-null key set on its business transaction, and
      // this entry's key in that set; if any check fails, the binding is skipped without a log.
      if ((transactionContext != null) && (transactionContext.getBusinessTransaction().getKeys() != null) && 
        (transactionContext.getBusinessTransaction().getKeys().contains(entry.getKey())))
      {
        collector.gatherForMethod(entry.getDataConfig(), dataObject, className, methodName, params, throwable, returnValue);
      }
    }
  }
}
