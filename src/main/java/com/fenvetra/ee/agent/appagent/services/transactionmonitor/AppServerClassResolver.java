/*
 * Resolves a class by reflection from a fixed list of candidate names, using the class loader of
 * an observed object, and uses it to build a target name. resolveClass caches the loaded class in
 * a static WeakReference and records a failed lookup in classNotFound, so later calls skip
 * loading. getTargetName calls resolveClass and, when the invoked object is an instance of the
 * result, invokes a method on it to get the name. extractNameFromObject follows a chain of field,
 * then getter, then method on one object and returns null as soon as a link is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;

public class AppServerClassResolver
{
  private static final String[] messages;
  static
  {
    String[] messageList = new String[10];
    messageList[0] = xorDecode(toXorChars(""));
    messageList[1] = xorDecode(toXorChars(""));
    messageList[2] = xorDecode(toXorChars(""));
    messageList[3] = xorDecode(toXorChars(""));
    messageList[4] = xorDecode(toXorChars(""));
    messageList[5] = xorDecode(toXorChars(""));
    messageList[6] = xorDecode(toXorChars(""));
    messageList[7] = xorDecode(toXorChars(""));
    messageList[8] = xorDecode(toXorChars(""));
    messageList[9] = xorDecode(toXorChars(""));
    
    messages = messageList;
  }

  /**
   * Parameter types for the single-argument reflective call at the end of extractNameFromObject.
   */
  private static final Class[] objectParamTypes = new Class[] { Object.class };

  /**
   * Weak, so the cache by itself does not keep the class from being collected; once it is cleared,
   * the next resolveClass call loads again unless classNotFound is set.
   */
  private static volatile WeakReference<Class> cachedClass = new WeakReference<>(null);

  /**
   * Set after the first not-found error is logged, so later failed lookups skip the error log.
   */
  private static volatile boolean errorLogged = false;

  /**
   * Candidate class names, tried in order; the first one that loads is used.
   */
  private static final String[] classNamesToTry = { xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

  // Set once no candidate class could be loaded, so the lookup is not retried.
  private static boolean classNotFound;

  public static Class resolveClass(Object obj, Logger logger)
  {
    Class appServerClass = cachedClass.get();
    if ((null == appServerClass) && (!classNotFound))
    {
      // Candidates are loaded through the observed object's own class loader; a null obj throws
      // NullPointerException here.
      ClassLoader classLoader = obj.getClass().getClassLoader();
      for (String className : classNamesToTry) {
        try
        {
          appServerClass = ReflectionUtil.loadClass(className, false, classLoader);
          cachedClass = new WeakReference<>(appServerClass);
          if (logger.isDebugEnabled()) {
            logger.debug(messages[5] + className);
          }
          break;
        }
        catch (ClassNotFoundException e)
        {
          if (logger.isDebugEnabled()) {
            logger.debug(e.toString() + messages[4], e);
          }
          // When classLookupGuard is set, the first ClassNotFoundException ends the loop, so later
          // candidates are not tried.
          if (AgentFlags.classLookupGuard) {
            break;
          }
        }

      }

      // Recomputed after each lookup attempt; once it is true, the outer condition prevents any
      // further loading attempt.
      classNotFound = appServerClass == null;

      if ((classNotFound) && (!errorLogged)) {
        errorLogged = true;
        logger.error(messages[6]);
      }
    }

    return appServerClass;
  }

  public static String extractNameFromArgs(Object[] args)
    throws ReflectionException2
  {
    // Only the first argument is used: an empty array throws ArrayIndexOutOfBoundsException and a
    // null array throws NullPointerException.
    return extractNameFromObject(args[0]);
  }

  public static String extractNameFromObject(Object arg)
    throws ReflectionException2
  {
    if (null == arg) {
      return null;
    }
    // Each reflective step returns null early when its result is null, so a missing link anywhere
    // in the chain yields null rather than an exception.
    Object serverChannelCtxDisp = ReflectionUtil.getFieldValue(arg, messages[7]);
    if (null == serverChannelCtxDisp) {
      return null;
    }
    Object binding = ReflectionUtil.invokeGetter(serverChannelCtxDisp, messages[9]);
    if (null == binding) {
      return null;
    }
    // Passes CorrelationHeaders.defaultAccessor as the single Object argument that
    // objectParamTypes describes, and casts the result to String.
    return (String)ReflectionUtil.invokeMethod(binding, messages[8], objectParamTypes, CorrelationHeaders.defaultAccessor);
  }

  public static String getTargetName(ExecutionContext context, Logger logger)
  {
    Object invokedObject = context.getEnvironment().getInvokedObject();
    // Default name, kept when the reflective call throws or returns null.
    String targetName = messages[3];
    try {
      Class serverChannelContextClass = resolveClass(invokedObject, logger);
      // The instance check guards the reflective call, so the method is only invoked on objects of
      // the resolved class or its subclasses.
      if ((null != serverChannelContextClass) && (serverChannelContextClass.isAssignableFrom(invokedObject.getClass())))
      {
        String result = (String)ReflectionUtil.invokeMethodWithTypes(serverChannelContextClass, invokedObject, messages[1], ReflectionUtil.argTypes, ReflectionUtil.argValues);

        if (null != result) {
          targetName = result;
        }
        // With classLookupGuard clear, the reflective name or the default is returned here; with
        // it set, control falls through to the class-name form below.
        if (!AgentFlags.classLookupGuard) {
          return targetName;
        }
      }
      // Used when the class was not resolved or the object is not an instance of it: the object's
      // simple class name plus a fixed suffix.
      targetName = invokedObject.getClass().getSimpleName() + messages[0];
    }
    catch (ReflectionException2 e)
    {
      // A ReflectionException2 thrown by the reflective call is logged, and the name still holds
      // the default when the method returns.
      logger.error(messages[2], e);
    }
    return targetName;
  }

  private static char[] toXorChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      char first = chars[0];
      first = (char)(first ^ 0x2C);
      chars[0] = first;
    }
    return chars;
  }

  /**
   * Same scheme as the other helpers: an in-place XOR with a key chosen by index modulo 5, then
   * interning.
   */
  private static String xorDecode(char[] chars)
  {
    int length = chars.length;
    for (int i = 0; length > i; i++)
    {
      char c = chars[i];
      int keyIndex = i % 5;
      char key;
      switch (keyIndex) {
      case 0:
        key = '\032';
        break;
      case 1:
        key = '@';
        break;
      case 2:
        key = 'E';
        break;
      case 3:
        key = ')';
        break;
      default:
        key = ',';
      }
      c = (char)(c ^ key);
      chars[i] = c;
    }

    return new String(chars).intern();
  }
}
