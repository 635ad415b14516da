/*
 * Applies the result of transaction correlation to the current session: it installs the matched
 * transaction definition and a timeout, and tells the caller whether normal method-end processing
 * should still run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;

public abstract class CorrelationUtils
{
  private static final long NO_TIMEOUT = -1L;

  /**
   * Returns false only when correlated is true and a matched definition exists, even if no session
   * is present. The definition comes from matchedTransactionDefinition, but the timeout comes from
   * customTransactionDefinition. For example, a timeout of -5 becomes NO_TIMEOUT and is passed as
   * -1, and 30 is passed as 30.
   */
  static boolean applyCorrelation(boolean correlated, TransactionDefinition customTransactionDefinition, TransactionDefinition matchedTransactionDefinition,
      AgentContext executionContext)
  {
    boolean doMethodEndProcessing = true;
    if (correlated && null != matchedTransactionDefinition)
    {
      TransactionRecord session = executionContext.getSession();
      if (session != null)
      {
        session.setTransactionDefinition(matchedTransactionDefinition);
        long timeout = customTransactionDefinition.getTimeout();
        // any negative timeout is normalized to NO_TIMEOUT
        if (timeout < 0)
        {
          timeout = NO_TIMEOUT;
        }
        // A zero timeout skips setTimestampAndOrigin, so the session's existing timestamp is left
        // as it is.
        if (timeout != 0)
        {
          session.setTimestampAndOrigin(timeout, null);
        }
      }
      doMethodEndProcessing = false;
    }
    return doMethodEndProcessing;
  }
}
