/*
 * Reads two named fields from any object through ReflectionUtil and returns each as a String.
 * readStringField substitutes a fixed fallback when the value is null or cannot be read.
 * readIntField returns "-1" when the read fails. A ReflectionException2 is logged as a warning
 * through the caller's logger unless it is marked silent, and it is not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveFieldReader {

   public static final String NAME;

   public static String readStringField(Object object, Logger logger) {

      // Starting at null lets a failed read and a null field both fall through to the same
      // fallback below.
      String fieldValue = null;
      try {
         fieldValue = (String) ReflectionUtil.readFieldValue(object, strings[2]);
      }
      catch (ReflectionException2 e) {
         // Silent reflection failures are dropped without a log entry.
         if (!e.isSilent()) {
            logger.warn(strings[3] + e.getMessage(), e.getCause());
         }
      }
      if (fieldValue == null) {
         fieldValue = strings[4];
      }

      return fieldValue;
   }

   public static String readIntField(Object object, Logger logger) {

      // The -1 survives only when the read throws ReflectionException2, giving the result "-1".
      int fieldValue = -1;
      try {
         fieldValue = (Integer) ReflectionUtil.readFieldValue(object, strings[1]);
      }
      catch (ReflectionException2 e) {
         if (!e.isSilent()) {
            logger.warn(strings[0] + e.getMessage(), e.getCause());
         }
      }

      // The int is turned into text so both readers return the same type.
      return String.valueOf(fieldValue);
   }

   private static final String[] strings = {
       decodeXor("".toCharArray()), // 0
       decodeXor("".toCharArray()), // 1
       decodeXor("".toCharArray()), // 2
       decodeXor("".toCharArray()), // 3
       decodeXor("".toCharArray()), // 4
   };
   static {
      NAME = decodeXor("".toCharArray());
   }

   /**
    * Same in-place XOR as elsewhere, with its own five keys cycling by index modulo 5; for
    * example, index 5 uses 51 again.
    */
   private static String decodeXor(char[] s) {
      int offset = s.length;
      for (int i = 0; i < offset; i++) {
         s[i] ^= ((i % 5) == 0) ? 51 : ((i % 5) == 1) ? 53 : ((i % 5) == 2) ? 121 : ((i % 5) == 3) ? 18 : 77;
      }
      return new String(s).intern();
   }
}
