/*
 * Interceptor for set-type calls on custom memory structures. Each intercepted call reports the
 * target object and the call-stack depth to the event service's onObjectTracked and returns null.
 * Its name and description are decoded when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AbstractInterceptor;

public class MemorySetInterceptor extends AbstractInterceptor {

  private final static String interceptorName = decode("");
  /**
   * Unlike the name, the description is public, so other classes can read it without an instance.
   */
  public final static String interceptorDescription = decode("");
  /**
   * The id is an enum ordinal, so reordering FastInterceptorClassRegistry.Id changes it.
   */
  private final static int interceptorId = FastInterceptorClassRegistry.Id.CustomMemoryStructureSetMethodInterceptor.ordinal();

  public String getName() {
    return interceptorName;
  }

  public String getDescription() {
    return interceptorDescription;
  }

  @Override
  protected Object intercept(Object target, String className, String methodName, Object[] args, int callStackDepth) {
    ObjectMonitorService.getAgentOperations().getEventService().onObjectTracked(target, callStackDepth);
    return null;
  }

  public int getInterceptorId() {
    return interceptorId;
  }

  //decodes an encoded string with a rotating xor key
  private static String decode(String s) {
    // The XOR key repeats every five positions. For example, index 9 gives 9 % 5 = 4, so the key
    // is 24. Equal results share one interned instance.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 43;
          break;
        case 1:
          key = 92;
          break;
        case 2:
          key = 104;
          break;
        case 3:
          key = 38;
          break;
        default:
          key = 24;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
