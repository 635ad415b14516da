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

  public ThreadSnapshot(long paramLong, ThreadInfo[] paramArrayOfThreadInfo)
  {
    this.timestamp = paramLong;
    this.threadInfos = paramArrayOfThreadInfo;
  }

  public ThreadSnapshot(Map<Thread, StackTraceElement[]> paramMap, long paramLong)
  {
    boolean bool = RuntimeFlags.controlFlag;
    this.timestamp = paramLong;
    this.threadStacks = new HashMap(paramMap.size());
    for (Map.Entry<Thread, StackTraceElement[]>  localEntry : paramMap.entrySet()) {
      this.threadStacks.put(new ThreadKey((Thread)localEntry.getKey()), localEntry.getValue());
    	if (bool)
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
