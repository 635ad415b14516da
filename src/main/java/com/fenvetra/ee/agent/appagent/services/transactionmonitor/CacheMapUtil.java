package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.logging.AgentLogger;

public class CacheMapUtil
{
   private static final String []strings = new String[] {
           decodeToString(stringToChars("")),
           decodeToString(stringToChars("")),
           decodeToString(stringToChars("")),
           decodeToString(stringToChars("")),
           decodeToString(stringToChars("")),
           decodeToString(stringToChars("")),
           decodeToString(stringToChars("")),
   };
   // hash of the class name for which the reflective lookups are used
   private static int invokedClassNameHash = decodeToString(stringToChars("")).hashCode();

   private static boolean reflectionEnabledForClass = true;

   private static boolean reflectionEnabledForParams = true;


   /**
    * Return the class resolved for the object on which the method was invoked.
    * @param eee environment of the intercepted method call
    * @param logger logger for reflection failures
    * @return the resolved class, or null if the invoked object is not of the expected class
    */
   public static Class resolveInvokedClass(MethodExecutionEnvironment eee, AgentLogger logger) {

      //use reflection until it fails once with a non-ignorable error
      try {
         if(reflectionEnabledForClass) {
            return getInvokedClassReflective(eee);
         } else {
            return getInvokedClassDirect(eee);
         }
      } catch (ReflectionException2 e2) {
         if(!e2.isIgnorable()) {
            logger.error(strings[5], e2);
            reflectionEnabledForClass = false;
         }
         return getInvokedClassDirect(eee);
      }
   }

   private static Class getInvokedClassDirect(MethodExecutionEnvironment eee) {
      return eee.getInvokedObject().getClass();
   }


   private static Class getInvokedClassReflective(MethodExecutionEnvironment eee) throws ReflectionException2 {
      Object invokedObject = eee.getInvokedObject();
      String className = invokedObject.getClass().getName();
      if(className.hashCode() ==  invokedClassNameHash) {
         //walk a chain of members of the invoked object down to the class
         return
            (Class) ReflectionUtil.getFieldValue(
               ReflectionUtil.getFieldValue(
                  ReflectionUtil.getValue(invokedObject, strings[2]),
                  strings[1],
                  true
               ),
               strings[0],
               true
            );
      } else
         return null;
   }


   public static String resolveParamName(MethodExecutionEnvironment eee, AgentLogger logger) {
      try {
         if(reflectionEnabledForParams) {
            return resolveParamNameReflective(eee, logger);
         } else {
            return resolveMethodNameDirect(eee, logger);
         }
      } catch (ReflectionException2 e2) {
         if(!e2.isIgnorable()) {
            logger.error(strings[6], e2);
            reflectionEnabledForParams = false;
         }
         return resolveMethodNameDirect(eee, logger);
      }
   }

   private static String resolveParamNameReflective(MethodExecutionEnvironment eee, AgentLogger logger) throws ReflectionException2 {
      if (eee.getInvokedObject().getClass().getName().hashCode() == invokedClassNameHash) {

         return (String)ReflectionUtil.getNestedValue(eee.getParamValues()[0], new String [] {strings[3], strings[4]});
      }
      return null;
   }

   private static String resolveMethodNameDirect(MethodExecutionEnvironment eee, AgentLogger logger) {
      return eee.getMethodName();
   }
   private static char[] stringToChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         //if the string is only single character, then xor it with it's special value
         chars[0] ^= 75;
      }
      return chars;
   }

   private static String decodeToString(char[] encrypted) {
      for(int i = 0, l = encrypted.length; i < l; i++) {
         int masked;
         switch(i % 5) {
            case 0: masked = '_'; break;
            case 1: masked = 18; break;
            case 2: masked = 30; break;
            case 3: masked = '`'; break;
            default: masked = 75;
         }
         encrypted[i] ^= masked;
      }
      return new String(encrypted).intern();
   }
}
