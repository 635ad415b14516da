package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class StringAndByteArraySetter implements ReflectiveInjector {
private static final String[] strings = {decode(""),
decode("")};
  public void apply(Object containerBean, String containerField, String payload) {
    try {
      ReflectionUtil.invokeMethod(containerBean, containerField, InjectionRule.bytesStringParamTypes, new Object[]{payload, payload.getBytes()});
    } catch (ReflectionException2 e) {
      if (!e.isIgnorable()) {
        InjectionRule.getLogger().error(strings[0] + containerField + strings[1] + containerBean.getClass().getName(), e);
      }
    }
  }

  // strings are stored XOR-encoded with a five-value key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 86;
          break;
        case 1:
          key = 31;
          break;
        case 2:
          key = 87;
          break;
        case 3:
          key = 110;
          break;
        default:
          key = 22;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
