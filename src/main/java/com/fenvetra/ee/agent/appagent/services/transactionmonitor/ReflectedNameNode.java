/*
 * A transaction node whose name is read by reflection from a field of a held target object and
 * then cached. The field name and the error message come from the static messages array built at
 * class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectedNameNode extends TransactionNode
{
  /**
   * May be null, in which case resolveName yields null without reflecting.
   */
  private final Object target;
  private String cachedName;
  private static final String[] messages;

  // XOR-decodes the stored texts with a repeating five-value key
  static
  {
    String[] encoded = { "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 109;
            break;
          case 1:
            key = 34;
            break;
          case 2:
            key = 121;
            break;
          case 3:
            key = 74;
            break;
          default:
            key = 60;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      decoded[n] = new String(chars).intern();
    }
    messages = decoded;
  }

  public ReflectedNameNode(AbstractExitCallInterceptor interceptor, Object target)
  {
    super(interceptor);
    this.target = target;
  }

  public String resolveName(Logger logger) {
    // Only a non-null name ends the lookup early; a null result is stored as null, so a later call
    // reflects again.
    if (this.cachedName != null) {
      return this.cachedName;
    }
    String name = null;
    try {
      if (this.target != null) {
        name = (String)ReflectionUtil.getFieldValue(this.target, messages[1]);
      }
    } catch (ReflectionException2 e) {
      logger.error(messages[0], e);
    }
    this.cachedName = name;
    return name;
  }
}
