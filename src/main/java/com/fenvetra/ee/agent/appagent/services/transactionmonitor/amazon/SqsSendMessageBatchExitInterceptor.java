/*
 * Batch variant of the SQS exit interceptor. The first call argument is the payload, and
 * ListEntryLogger receives it together with the correlation header built by
 * AbstractExitInterceptor. Argument checks, error handling, node type and exit point all come from
 * the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SqsSendMessageBatchExitInterceptor extends AbstractExitInterceptor {
  private static final Logger logger7;
  
  private static final String name;
  
  private static final String description = decodeString(stringToChars(""));
  
  private static final int interceptorId;
  
  @Override
  protected Object extractPayload(Object[] paramValues) {
    // Index 0 always exists here, because the base class returns early on null or empty arguments.
    return paramValues[0];
  }
  
  @Override
  protected void sendMessage(Object payload, String header) throws ClassNotFoundException, ReflectionException2 {
    // The whole payload and a single header go to ListEntryLogger. No per-entry header is built in
    // this class.
    ListEntryLogger.logListEntries(logger7, header, payload);
  }
  
  @Override
  protected Logger getLogger() {
    return logger7;
  }
  
  @Override
  public int getInterceptorId() {
    return interceptorId;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public String getDescription() {
    return description;
  }
  
  static  {
    name = decodeString(stringToChars(""));
    logger7 = Logger.getLogger(decodeString(stringToChars("")));
    // The id is the enum ordinal, so reordering FastInterceptorClassRegistry.Id changes it.
    interceptorId = FastInterceptorClassRegistry.Id.SQSSendMessageBatchExitInterceptor.ordinal();
  }
  
  private static char[] stringToChars(String value) {
    char[] chars = value.toCharArray();
    // A one-char input is XORed with 0x10 here and then with decodeString's index-0 key, 27.
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 0x10); 
    return chars;
  }
  
  // Decodes an obfuscated string constant with a five-step XOR key.
  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 27;
          break;
        case 1:
          key = 23;
          break;
        case 2:
          key = 89;
          break;
        case 3:
          key = 97;
          break;
        default:
          key = 16;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    } 
    return (new String(chars)).intern();
  }
}
