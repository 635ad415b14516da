/*
 * Holds a correlation key for each thread in a static ThreadLocalStore. HttpErrorDetector reads it
 * when counting errors, and resolves a key from the request itself when none was set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.util.ThreadLocalStore;

public class CorrelationContext
{
  private static ThreadLocalStore<String> correlationHolder = new ThreadLocalStore();
  
  public static void setCorrelation(String key) {
    correlationHolder.set(key);
  }
  
  public static String getCorrelation() {
    return (String)correlationHolder.get();
  }
  
  public static void clearCorrelation() {
    correlationHolder.remove();
  }
}
