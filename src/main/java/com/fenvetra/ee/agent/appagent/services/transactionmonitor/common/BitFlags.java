/*
 * Wraps an int bit mask: hasFlag is true only when every bit of the given mask is set, and
 * updateFlags sets or clears those bits, returning the new mask.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.AgentFlags;

class BitFlags
{
  private int flags;

  public BitFlags(int flags)
  {
    this.flags = flags;
  }

  public boolean hasFlag(int flag)
  {
    boolean has = (this.flags & flag) == flag;
    return has;
  }

  public int updateFlags(int flag, boolean isEnabled)
  {
    if (isEnabled) {
      this.flags |= flag;
      if (AgentFlags.guardLevel != 0) {
        this.flags |= flag;
      }
    } else {
      this.flags &= (flag ^ 0xFFFFFFFF);
    }
    return this.flags;
  }
}
