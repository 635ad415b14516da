/*
 * Handles an asynchronous HTTP client call whose first argument is the request holder.
 * createExitInfo turns that holder into exit-call details through HttpExitInfoHelper. reportEntry
 * writes into it a correlation value obtained from ExitCallNaming for the current transaction.
 * Both methods log at debug level and do nothing more when the holder is null, and isAsync reports
 * true to the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class NingAsyncHttpExitInterceptor
  extends AbstractHttpInterceptor
{
  private static final String name = fromXorChars(toXorChars(""));
  private static final String description = fromXorChars(toXorChars(""));
  private static final String[] strings;

  static {
    String[] values = new String[2];
    values[0] = fromXorChars(toXorChars(""));
    values[1] = fromXorChars(toXorChars(""));
    strings = values;
  }

  private static final Logger logger = Logger.getLogger(fromXorChars(toXorChars("")));
  private static final int interceptorId = FastInterceptorClassRegistry.Id.NingAsyncHttpExitInterceptor.ordinal();
  
  /**
   * One instance per interceptor, shared by every reportEntry call.
   */
  private final ExitCallNaming correlationIdProvider = new ExitCallNaming();
  
  public NingAsyncHttpExitInterceptor() {}
  
  @Override
  protected ExitCallInfo2 createExitInfo(Object thiz, String infoMethodName, String infoMethodCall, Object[] infoMethodParams)
  {
    Object requestHolder = infoMethodParams[0];
    if (requestHolder == null) {
      logger.debug(strings[0]);
      return null;
    }
    // All URL extraction is left to HttpExitInfoHelper, which receives this class's logger.
    return HttpExitInfoHelper.createExitCallInfo(logger, requestHolder);
  }
  
  @Override
  public int getInterceptorId() {
    return interceptorId;
  }
  
  @Override
  public String getName() { return name; }

  
  @Override
  public String getDescription() { return description; }

  
  @Override
  protected void reportEntry(Object thiz, String detectMethodName, String detectMethodCall, Object[] detectMethodParameters, Throwable thrown, Object returnValue, TransactionContext currentCtx, int correlationFlags)
  {
    int flagy = AgentFlags.asyncExitSwitch;
    // The value is resolved before the null check below, so it is computed even when no header can
    // be written.
    String correlationId = correlationIdProvider.resolveName(currentCtx);
    
    Object requestHolder = detectMethodParameters[0];
    if (requestHolder == null) {
      logger.debug(strings[1]);
      return;
    }
    // The header is written directly into the caller's request holder.
    HttpExitInfoHelper.addCorrelationHeader(logger, requestHolder, correlationId);
    if (0 != flagy) AgentFlags.toggleState = !AgentFlags.toggleState;
  }
  
  /**
   * Tells the base class that this exit call completes asynchronously.
   */
  protected boolean isAsync() { return true; }
  
  // first decoding step: a single character is masked on its own
  private static char[] toXorChars(String s)
  {
    // For a single character, this step and index 0 of fromXorChars together apply 0x70 ^ 0x12 =
    // 0x62.
    char[] foo = s.toCharArray();
    if (foo.length == 1) {
      foo[0] = ((char)(foo[0] ^ 0x70));
    }
    return foo;
  }
  
  // second decoding step: each character is masked with a repeating five-value key
  private static String fromXorChars(char[] bar)
  {
    // The key depends on the position modulo 5. XOR with the same key restores the input, and
    // intern makes equal results share one instance.
    char[] foo = new char[bar.length];
    int bah = 0;
    for (char c : bar)
    {
      switch (bah % 5)
      {
      case 0: 
        foo[bah] = ((char)(c ^ 0x12));
        break;
      case 1: 
        foo[bah] = ((char)(c ^ 0x71));
        break;
      case 2: 
        foo[bah] = ((char)(c ^ 0xB));
        break;
      case 3: 
        foo[bah] = ((char)(c ^ 0x1E));
        break;
      default: 
        foo[bah] = ((char)(c ^ 0x70));
      }
      bah++;
    }
    return new String(foo).intern();
  }
}
