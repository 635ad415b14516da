/*
 * Specializes the Log4j logger interceptor. It keeps the parent's way of taking the throwable and
 * building the message from the call arguments. It reports the logger name through
 * InterceptorLogs.resolveName on the target instead of the parent's getLoggerName, and supplies
 * its own name, description and registry id. Its string constants are produced once, at class
 * initialization, by toChars and decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CommonsLog4jLoggerInterceptor extends Log4jLoggerInterceptor {
   private static final String DESCRIPTION = decode(toChars(""));
   private static final String NAME = decode(toChars(""));
   /**
    * The id is the ordinal of a registry enum constant, so reordering that enum changes the value
    * returned by getInterceptorId.
    */
   private static final int interceptorId = FastInterceptorClassRegistry.Id.CommonsLog4jLoggerExceptionInterceptor.ordinal();
   private static final Logger LOGGER = Logger.getLogger(decode(toChars("")));

   @Override
   protected String formatLogMessage(Object target, Object[] args) {
      return InterceptorLogs.resolveName(target);
   }

   @Override
   protected String buildMessage(Object target, String methodName, Object[] args, int index) {
      // Delegates straight to the parent, so Log4jLoggerInterceptor's disabled flag and
      // first-argument rule apply here unchanged.
      return super.buildMessage(target, methodName, args, index);
   }

   @Override
   public String getName() {
      return NAME;
   }

   @Override
   public String getDescription() {
      return DESCRIPTION;
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      // Only a one-char input is XORed here; longer inputs pass through untouched before decode
      // runs.
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 'M');
      }

      return chars;
   }

   private static String decode(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         // Each char is XORed in place with the key for its index modulo 5, so the key sequence
         // repeats every five chars and the input array itself is overwritten.
         result[index] = (char)(result[index] ^ keyAt(index % 5));
      }

      return (new String(result)).intern();
   }

   private static int keyAt(int position) {
      switch(position) {
      case 0:
         return 35;
      case 1:
         return 3;
      case 2:
         return 30;
      case 3:
         return 28;
      default:
         return 77;
      }
   }
}
