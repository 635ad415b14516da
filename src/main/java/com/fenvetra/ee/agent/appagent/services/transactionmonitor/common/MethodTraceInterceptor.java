/*
 * Prints a line to standard output when each intercepted method begins and another when it ends,
 * each followed by the class and method name taken from the execution environment. The name and
 * the messages are decoded when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class MethodTraceInterceptor extends AMethodInterceptor {

  private static String name;
  private static final String[] messages = new String[]{decode(toCharBuffer("")), decode(toCharBuffer("")), decode(toCharBuffer(""))};

  static {
    name = decode(toCharBuffer(""));
  }

  public MethodTraceInterceptor() {
  }

  public void onMethodBegin(MethodExecutionEnvironment env) {
    // The begin message and the end message are different decoded strings.
    System.out.println(messages[2] + env.getClassAndMethodName());
  }

  public void onMethodEnd(MethodExecutionEnvironment env) {
    System.out.println(messages[0] + env.getClassAndMethodName());
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return messages[1];
  }

  /**
   * Only a one-character input is changed here, by XOR with 0x19, before decode applies key 87 to
   * it.
   */
  private static char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x19;
    }

    return chars;
  }

  // Reverses the XOR encoding of the string constants.
  private static String decode(char[] b) {
    // For example, index 6 uses key 35 because 6 % 5 is 1.
    for (int index = 0; index < b.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 87;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 9;
          break;
        case 3:
          key = 93;
          break;
        default:
          key = 25;
          break;
      }

      b[index] = (char)(b[index] ^ key);
    }

    return new String(b).intern();
  }
}
