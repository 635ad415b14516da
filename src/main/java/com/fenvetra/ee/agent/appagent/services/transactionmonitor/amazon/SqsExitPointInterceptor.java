/*
 * Exit interceptor for SQS sends, built on AbstractExitInterceptor. It takes the first call
 * argument as the payload and passes it, with the correlation header from the base class, to
 * ReflectiveObjectLogger. Argument checks and error handling come from the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SqsExitPointInterceptor extends AbstractExitInterceptor {
  private static final Logger logger8;
  
  private static final String name;
  
  private static final String description = xorDecode(toXorChars(""));
  
  private static final int interceptorId;
  
  @Override
  protected Object extractPayload(Object[] paramValues) {
    // Index 0 always exists here, because the base class returns early on null or empty arguments.
    return paramValues[0];
  }
  
  @Override
  protected void sendMessage(Object payload, String header) throws ClassNotFoundException, ReflectionException2 {
    // Checked exceptions from this call propagate to the base reportEntry, which catches them and
    // logs them through getLogger.
    ReflectiveObjectLogger.logObjectDetails(logger8, header, payload);
  }
  
  @Override
  protected Logger getLogger() {
    return logger8;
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
    name = xorDecode(toXorChars(""));
    logger8 = Logger.getLogger(xorDecode(toXorChars("")));
    // The id is the enum ordinal, so it depends on the declaration order of
    // FastInterceptorClassRegistry.Id.
    interceptorId = FastInterceptorClassRegistry.Id.SQSExitPointInterceptor.ordinal();
  }
  
  private static char[] toXorChars(String value) {
    char[] chars = value.toCharArray();
    // A one-char input is XORed with 0x24 here and then with xorDecode's index-0 key, 95.
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 0x24); 
    return chars;
  }
  
  // Decodes an obfuscated string constant with a five-step XOR key.
  private static String xorDecode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 95;
          break;
        case 1:
          key = 125;
          break;
        case 2:
          key = 102;
          break;
        case 3:
          key = 41;
          break;
        default:
          key = 36;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    } 
    return (new String(chars)).intern();
  }
}
