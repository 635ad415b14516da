/*
 * Turns HTTP status codes into error events and, for explicit rules, counts occurrences per
 * correlation key. recordStatusCode passes a code through a series of checks: the optional range
 * from setErrorCodeRange, the agent and transaction state, and a handled flag that stays set until
 * clearPending is called. It then takes the first matching configured rule, or a default rule when
 * those are enabled, and hands the resulting ErrorInfo to the ErrorConfigurator. Counts go into
 * errorCache, which maps one bucket per status code to that bucket's counters keyed by correlation
 * key; getErrorCache exposes this live map to callers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorBucket;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletCorrelationResolver;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpErrorDetector
{
  // key under which counts are collected once a status code has too many distinct keys
  private static final String overflowKey = fromXorChars(toXorChars(""));
  /**
   * Filled once in the static block. Indexes 4 and 5 are arguments to the BoundedCache
   * constructor, and the other indexes build debug messages.
   */
  private static final String[] strings;

  static {
    String[] values = new String[7];
    values[0] = fromXorChars(toXorChars(""));
    values[1] = fromXorChars(toXorChars(""));
    values[2] = fromXorChars(toXorChars(""));
    values[3] = fromXorChars(toXorChars(""));
    values[4] = fromXorChars(toXorChars(""));
    values[5] = fromXorChars(toXorChars(""));
    values[6] = fromXorChars(toXorChars(""));
    strings = values;
  }

  private static final Logger logger = Logger.getLogger(fromXorChars(toXorChars("")));
  
  private static final int maxEntries = 200;
  

  private final ErrorConfigurator errorRegistry;
  
  private final AgentContext services;
  
  /**
   * Optional inclusive bounds, where null leaves that side open. For example, with min 400 and max
   * 599, a 404 passes while a 302 returns early. The fields are volatile so that a range set on
   * one thread is seen by the request threads.
   */
  private volatile BatchEntry minStatus = null;
  private volatile BatchEntry maxStatus = null;
  /**
   * A get with a fresh HttpErrorBucket(statusCode) probe returns the stored bucket, whose counters
   * are then updated in place.
   */
  private final ConcurrentKeyedMap<HttpErrorBucket, HttpErrorBucket> errorCache;
  
  public HttpErrorDetector(ErrorConfigurator errorRegistry, AgentContext services)
  {
    int flagy = AgentFlags.errorDetectorSwitch;
    this.errorRegistry = errorRegistry;
    this.services = services;
    errorCache = new BoundedCache(500, strings[5], strings[4], services);
    if (0 != flagy) { AgentFlags.toggleState = !AgentFlags.toggleState;
    }
  }
  
  public void recordStatusCode(int statusCode, Object wrappedRequest, ServletCorrelationResolver resolver)
  {
    if (statusCode == 200) {
      return;
    }
    if ((minStatus != null) && (statusCode < minStatus.getValue())) {
      return;
    }
    if ((maxStatus != null) && (statusCode > maxStatus.getValue())) {
      return;
    }
    if (!services.getConfigChannel().isInitializedAndAgentEnabled()) {
      return;
    }
    TransactionContext2 ctx = services.getTransactionContext();
    if ((ctx != null) && (ctx.isExcluded())) {
      return;
    }
    if (services.getErrorState().isErrorHandled()) {
      return;
    }
    // The flag is set before any rule is examined. So even a code matched by an ignored rule keeps
    // every later code out until clearPending resets the flag.
    services.getErrorState().setErrorHandled(true);
    if (logger.isDebugEnabled()) {
      logger.debug(strings[6] + statusCode + "");
    }
    boolean specificMatchFound = false;
    boolean explicitErrorDefinitionFound = false;
    HttpErrorRule errorDefinition = null;
    // Rules are tried in the order getHttpErrorCodes returns them, and the first match decides. A
    // match marked ignored ends the call with no event and no count.
    for (HttpErrorRule err : errorRegistry.getHttpErrorCodes()) {
      if (err.matches(statusCode))
      {
        if (err.isIgnored())
        {
          return;
        }
        specificMatchFound = true;
        errorDefinition = err;
        explicitErrorDefinitionFound = err.isExplicit();
        break;
      }
    }
    // The built-in rule is only consulted when no configured rule matched. forStatusCode may
    // return null, and then no event is raised.
    if ((services.isDefaultErrorCodesEnabled()) && (errorDefinition == null)) {
      errorDefinition = HttpErrorRule.forStatusCode(statusCode);
      if (errorDefinition != null) {
        specificMatchFound = true;
        explicitErrorDefinitionFound = errorDefinition.isExplicit();
      }
    }
    
    // Counting needs both the correlation setting and a rule marked explicit, whichever route
    // found it.
    if ((services.isErrorCorrelationEnabled()) && (explicitErrorDefinitionFound)) {
      recordCorrelationCount(statusCode, wrappedRequest, logger, resolver);
    }
    if (errorDefinition != null) {
      ErrorInfo errInfo = ErrorEventFactory.create(errorDefinition, String.valueOf(statusCode));
      // When the factory returns null, neither the registry nor the transaction's error flag is
      // touched.
      if (errInfo != null) {
        errInfo.setStatusCode(statusCode);
        errInfo.setSpecificMatch(specificMatchFound);
        errorRegistry.handleTransactionStart(errInfo);
        if (ctx != null) ctx.setErrorFlag(true);
      }
    }
  }
  
  public void clearPending() {
    // Until this runs, each recordStatusCode call returns at the handled check before reaching the
    // rules.
    services.getErrorState().setErrorHandled(false);
  }
  
  public void setErrorCodeRange(BatchEntry min, BatchEntry max) {
    minStatus = min;
    maxStatus = max;
  }
  

  private void recordCorrelationCount(int statusCode, Object wrappedRequest, Logger logger, ServletCorrelationResolver resolver)
  {
    int flagy = AgentFlags.errorDetectorSwitch;
    // The key already stored for this thread wins. The resolver reads one from the wrapped request
    // only when that key is null.
    String correlationKey = CorrelationContext.getCorrelation();
    boolean resolve = correlationKey == null;
    if (!resolve && logger.isDebugEnabled()) {
      logger.debug(strings[2] + statusCode + strings[0] + correlationKey);
      // with the switch set, the key is resolved from the request anyway
      resolve = 0 != flagy;
    }
    if (resolve) {
      correlationKey = resolver.resolveCorrelationKey(logger, wrappedRequest);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[3] + statusCode + strings[0] + (correlationKey != null ? correlationKey : strings[1]));
      }
    }
    // With no key from either source, nothing is counted.
    if (null != correlationKey) {
      HttpErrorBucket bucket = (HttpErrorBucket)errorCache.get(new HttpErrorBucket(statusCode));
      ConcurrentKeyedMap<String, AtomicCounter> map = bucket != null ? bucket.getCounters() : null;
      if (map == null) {
        // When no bucket is stored yet, the registry supplies a new one. If another thread stored
        // its own bucket first, putIfAbsent returns that bucket, and its counters are used so that
        // counts for one code are not split.
        HttpErrorBucket newBucket = errorRegistry.findErrorRedirect(statusCode);
        HttpErrorBucket target = (HttpErrorBucket)errorCache.putIfAbsent(newBucket, newBucket);
        map = target != null ? target.getCounters() : newBucket.getCounters();
        if (0 != flagy) map = newBucket.getCounters();
      }
      AtomicCounter counter = (AtomicCounter)map.get(correlationKey);
      if (counter == null) {
        // Caps the distinct keys per code. With a limit of 3 and keys a, b and c stored, a new key
        // d is counted under overflowKey, as is every later new key, because the size stays at or
        // above the limit.
        if (map.size() >= errorRegistry.getErrorLimit()) {
          correlationKey = overflowKey;
          counter = (AtomicCounter)map.get(correlationKey);
        }
        if (null == counter) {
          counter = new BoundedCounter(0);
          // If two threads create a counter for the same key, the one stored first is kept and the
          // other is dropped.
          AtomicCounter existing = (AtomicCounter)map.putIfAbsent(correlationKey, counter);
          if (null != existing) { counter = existing;
          }
        }
      }
      counter.increment();
    }
  }
  
  public ConcurrentKeyedMap<HttpErrorBucket, HttpErrorBucket> getErrorCache() {
    return errorCache;
  }
  
  // first decoding step: a single character is masked on its own
  private static char[] toXorChars(String s)
  {
    char[] foo = s.toCharArray();
    if (foo.length == 1) {
      foo[0] = ((char)(foo[0] ^ 0x7));
    }
    return foo;
  }
  
  // second decoding step: each character is masked with a repeating five-value key
  private static String fromXorChars(char[] bar)
  {
    char[] foo = new char[bar.length];
    int bah = 0;
    for (char c : bar)
    {
      switch (bah % 5)
      {
      case 0: 
        foo[bah] = ((char)(c ^ 0x5C));
        break;
      case 1: 
        foo[bah] = ((char)(c ^ 0x42));
        break;
      case 2: 
        foo[bah] = ((char)(c ^ 0x7C));
        break;
      case 3: 
        foo[bah] = ((char)(c ^ 0x25));
        break;
      default: 
        foo[bah] = ((char)(c ^ 0x7));
      }
      bah++;
    }
    return new String(foo).intern();
  }
}
