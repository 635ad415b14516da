/*
 * Intercepts Log4j logger calls. The message is the first call argument, the throwable is the
 * second, and the logger name comes from getLoggerName on the target. A class-wide disabled flag
 * makes both the message and the throwable come back null. CommonsLog4jLoggerInterceptor extends
 * this class and reuses its message and throwable handling.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Log4jLoggerInterceptor extends AbstractLoggerInterceptor {
   private static final String NAME = decode(toChars(""));
   private static final String DESCRIPTION = decode(toChars(""));
   /**
    * The flag is static, so setDisabled switches off this class and its subclass for every
    * instance at once.
    */
   private static boolean disabled = false;
   private static final Logger LOGGER = Logger.getLogger(decode(toChars("")));
   private static final int interceptorId = FastInterceptorClassRegistry.Id.Log4jLoggerExceptionInterceptor.ordinal();

   @Override
   protected String formatLogMessage(Object target, Object[] args) {
      return getLoggerName(target);
   }

   @Override
   protected String buildMessage(Object target, String methodName, Object[] args, int index) {
      if (disabled) {
         return null;
      } else {
         // A non-String first argument is converted with String.valueOf, so a null argument
         // becomes the text null. args must have at least one element.
         return args[0] instanceof String ? (String)args[0] : String.valueOf(args[0]);
      }
   }

   @Override
   protected Throwable extractThrowable(Object target, String methodName, Object[] args, int index) {
      // (msg, ex) yields ex and (msg) yields null. With any argument count other than one, args[1]
      // is cast, so the array needs a second element that is a Throwable or null.
      return !disabled && args.length != 1 ? (Throwable)args[1] : null;
   }

   public static void setDisabled(boolean value) {
      disabled = value;
   }

   public String getName() {
      return NAME;
   }

   public String getDescription() {
      return DESCRIPTION;
   }

   public int getInterceptorId() {
      return interceptorId;
   }

   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length == 1) {
         // Only a one-char input is XORed here; longer inputs pass through untouched.
         chars[0] = (char)(chars[0] ^ '9');
      }

      return chars;
   }

   private static String decode(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         // Each char is XORed in place with the key for its index modulo 5, so the key repeats
         // every five chars, and the result is interned.
         result[index] = (char)(result[index] ^ keyAt(index % 5));
      }

      return (new String(result)).intern();
   }

   private static int keyAt(int position) {
      switch(position) {
      case 0:
         return 101;
      case 1:
         return 60;
      case 2:
         return 15;
      case 3:
         return 59;
      default:
         return 57;
      }
   }
}
