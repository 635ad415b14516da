package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AbstractInterceptor;

/**
 * Interceptor for methods of custom classes selected by class name.
 */

public class MemoryInterceptor extends AbstractInterceptor {

  private final static String interceptorName = decode("");
  private final static String interceptorDescription = decode("");
  private final static int interceptorId = FastInterceptorClassRegistry.Id.CustomClassNameMethodInterceptor.ordinal();
  private final static String targetMethodName = decode("");

  /**
   * Records the intercepted object; a call of the target method is also passed on to the base interceptor.
   * @param target -
   * @param className -
   * @param methodName -
   * @param targetParams -
   */
  @Override
  public Object intercept(Object target, String className, String methodName, Object[] targetParams, int callStackDepth) {
    ObjectMonitorService.getAgentOperations().getEventService().recordTrackedObject(target, interceptorId);
    if (targetMethodName.equals(methodName)) {
      onTargetMethodInvoked();
    }
    return null;
  }


  public int getInterceptorId() {
    return interceptorId;
  }

  public String getName() {
    return interceptorName;
  }

  public String getDescription() {
    return interceptorDescription;
  }

  //decodes an encoded string with a rotating xor key
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 85;
          break;
        case 1:
          key = 120;
          break;
        case 2:
          key = 4;
          break;
        case 3:
          key = 62;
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
