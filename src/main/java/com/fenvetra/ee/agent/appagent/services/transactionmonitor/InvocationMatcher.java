/*
 * Decides whether a method execution matches a MethodMatchRule. matchesEnvironment uses the
 * invoked object's runtime class when one exists, which allows matching by exact name, superclass,
 * annotation or interface. Otherwise it falls back to comparing the recorded class name as a plain
 * string. Both paths require an exact method-name match and then compare argument runtime class
 * names with the rule's parameter strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatchRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InvocationMatcher
{
  private static final String[] messages;
  static
  {
    String[] messageList = new String[4];
    messageList[0] = xorDecode(toXorChars(""));
    messageList[1] = xorDecode(toXorChars(""));
    messageList[2] = xorDecode(toXorChars(""));
    messageList[3] = xorDecode(toXorChars(""));
    
    messages = messageList;
  }

  private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

  public static boolean matchesEnvironment(MethodExecutionEnvironment env, MethodMatchRule rule)
  {
    if (env.getInvokedObject() != null) {
      return matchesClassAndName(env.getInvokedObject().getClass(), env
        .getMethodName(), env
        .getParamValues(), rule);
    }

    logger.debug(messages[3] + env.getClassName() + messages[2] + env.getMethodName() + "");

    return matchesNames(env
      .getClassName(), env
      .getMethodName(), env
      .getParamValues(), rule);
  }

  public static boolean matchesClassAndName(Class executingClass, String methodName, Object[] methodParams, MethodMatchRule rule)
  {
    // The class test runs first, so the method name is compared only for classes that pass it.
    if ((matchesClassByType(executingClass, rule)) && (rule.getMethodName().equals(methodName)))
    {
      return matchesArguments(methodParams, rule);
    }
    return false;
  }

  /**
   * Compares each non-null argument's runtime class name by exact equality with the rule entry at
   * the same index; null arguments match any entry, and a rule with no param strings matches
   * everything. Example: args ("a", null) against {"java.lang.String", "x"} gives true. The loop
   * runs over the runtime arguments, so extra rule entries are ignored.
   */
  private static boolean matchesArguments(Object[] runtimeParams, MethodMatchRule rule)
  {
    int paramMatchGuard = AgentFlags.paramMatchGuard;
    for (int i = 0; rule.getParamStrings() != null && i < runtimeParams.length; i++) {
      String paramTypeRegex = rule.getParamStrings()[i];
      if (runtimeParams[i] != null && !paramTypeRegex.equals(runtimeParams[i].getClass().getName())) {
        return false;
      }
      // A nonzero guard stops after the first index, so only the first argument is checked.
      if (paramMatchGuard != 0) {
        break;
      }
    }
    return true;
  }

  private static boolean matchesClassByType(Class executingClass, MethodMatchRule rule)
  {
    if (logger.isDebugEnabled()) {
      logger.debug(messages[0] + executingClass.getName() + messages[1] + rule.getMatchType() + "");
    }

    // The rule's match type ordinal is mapped through ExecutionTypeMap.ordinals to cases 1 to 4;
    // any other mapped value falls to the final false.
    switch (ExecutionTypeMap.ordinals[rule.getMatchType().ordinal()])
    {
    case 1:
      // Case 1 needs the fully qualified class name to equal the rule's class name exactly.
      return rule.getClassName().equals(executingClass.getName());

    case 2:
      return ReflectionUtil.isSubclassOf(executingClass, rule.getClassName());

    case 3:
      return ReflectionUtil.hasAnnotation(executingClass, rule.getClassName());

    case 4:
      return ReflectionUtil.hasInterface(executingClass, rule.getClassName());
    }

    return false;
  }

  private static boolean matchesNames(String executingClass, String methodName, Object[] methodParams, MethodMatchRule rule)
  {
    // On this path the class name is compared as a literal string whatever the rule's match type,
    // so superclass, annotation and interface rules can only match by exact equality here.
    if ((rule.getClassName().equals(executingClass)) && (rule.getMethodName().equals(methodName)))
    {
      return matchesArguments(methodParams, rule);
    }
    return false;
  }

  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      char first = chars[0];
      first = (char)(first ^ 89);
      chars[0] = first;
    }
    return chars;
  }

  /**
   * An in-place XOR with one of five keys chosen by index modulo 5, then interning.
   */
  private static String xorDecode(char[] chars) {
    int length = chars.length;
    for (int i = 0; length > i; i++)
    {
      char c = chars[i];
      int keyIndex = i % 5;
      char key;
      switch (keyIndex) {
      case 0:
        key = '|';
        break;
      case 1:
        key = '\030';
        break;
      case 2:
        key = '\022';
        break;
      case 3:
        key = '-';
        break;
      default:
        key = 'Y';
      }
      c = (char)(c ^ key);
      chars[i] = c;
    }

    return new String(chars).intern();
  }
}
