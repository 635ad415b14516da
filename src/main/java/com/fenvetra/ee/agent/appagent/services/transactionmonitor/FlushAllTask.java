/*
 * Runnable that resets the snapshot holders held in CustomExitPointRegistry's holder map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Runnable;

import java.util.Collection;

class FlushAllTask
  implements Runnable
{
  public void run()
  {
    boolean bit = AgentFlags.flushGuard;
    for (TransactionSnapshotHolder h : (Collection<TransactionSnapshotHolder>) CustomExitPointRegistry.getHolders().values()) {
      h.reset();
      // When flushGuard was set at the start, only the first holder in iteration order is reset.
      if (bit)
      {
        break;
      }
    }
  }
}
