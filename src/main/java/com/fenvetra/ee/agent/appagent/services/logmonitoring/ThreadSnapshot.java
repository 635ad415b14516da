/*
 * Holds thread state captured at one timestamp, in one of two forms. The first constructor keeps
 * an array of ThreadInfo, and the second keeps stack traces keyed by ThreadKey; whichever form a
 * constructor does not fill stays null. The getters return the stored array and map themselves.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.util.RuntimeFlags;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.Map;

public class ThreadSnapshot
{
  private long timestamp;
  private Map<ThreadKey, StackTraceElement[]> threadStacks;
  private ThreadInfo[] threadInfos;

  public ThreadInfo[] getThreadInfos()
  {
    return this.threadInfos;
  }

  public ThreadSnapshot(long timestamp, ThreadInfo[] threadInfos)
  {
    this.timestamp = timestamp;
    this.threadInfos = threadInfos;
  }

  /**
   * Each Thread is wrapped in a ThreadKey, and its stack array is stored as given. If controlFlag
   * is set, only the first entry is copied. A null map fails at stackTraces.size().
   */
  public ThreadSnapshot(Map<Thread, StackTraceElement[]> stackTraces, long timestamp)
  {
    boolean controlFlag = RuntimeFlags.controlFlag;
    this.timestamp = timestamp;
    // The map is sized to the number of threads, which at least avoids rehashing for the default
    // load factor.
    this.threadStacks = new HashMap(stackTraces.size());
    for (Map.Entry<Thread, StackTraceElement[]>  entry : stackTraces.entrySet()) {
      this.threadStacks.put(new ThreadKey((Thread)entry.getKey()), entry.getValue());
    	if (controlFlag)
    	  break;
    }
  }

  public Map<ThreadKey, StackTraceElement[]> getThreadStacks()
  {
    return this.threadStacks;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }
}
