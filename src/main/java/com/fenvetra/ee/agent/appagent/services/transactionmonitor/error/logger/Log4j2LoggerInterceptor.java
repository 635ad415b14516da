/*
 * Intercepts Log4j2 logger calls. The throwable is taken from the last call argument, and the
 * message is built by Log4j2LoggerMessageInterceptor.extractMessageFromArgs. The logger name is
 * reported through getLoggerName on the target. A class-wide disabled flag, set through
 * setDisabled, makes both the throwable and the message come back null. Name, description and
 * registry id are constants fixed at class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Log4j2LoggerInterceptor extends AbstractLoggerInterceptor {
   private static final String NAME = decode(toChars(""));
   private static final String DESCRIPTION = decode(toChars(""));
   private static final int interceptorId = FastInterceptorClassRegistry.Id.Log4j2LoggerExceptionInterceptor.ordinal();
   /**
    * The flag is static and non-final, so one setDisabled call affects every instance of this
    * interceptor.
    */
   private static boolean disabled = false;
   private static final Logger LOGGER = Logger.getLogger(decode(toChars("")));

   public int getInterceptorId() {
      return interceptorId;
   }

   public String getName() {
      return NAME;
   }

   public String getDescription() {
      return DESCRIPTION;
   }

   @Override
   protected Throwable extractThrowable(Object target, String methodName, Object[] args, int index) {
      // The call needs at least two arguments with a Throwable last. For example, ("msg", ex)
      // yields ex, while a lone (ex) yields null because the length check fails first.
      return args.length >= 2 && args[args.length - 1] instanceof Throwable && !disabled ? (Throwable)args[args.length - 1] : null;
   }

   @Override
   protected String buildMessage(Object target, String methodName, Object[] args, int index) {
      // Returns null while disabled; otherwise it uses the same argument array the throwable was
      // taken from.
      return disabled ? null : Log4j2LoggerMessageInterceptor.extractMessageFromArgs(args, true);
   }

   @Override
   protected String formatLogMessage(Object target, Object[] args) {
      return getLoggerName(target);
   }

   public static void setDisabled(boolean value) {
      disabled = value;
   }

   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length == 1) {
         // Only a one-char input is XORed here; longer inputs reach decode unchanged.
         chars[0] = (char)(chars[0] ^ '\\');
      }

      return chars;
   }

   private static String decode(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         // Each char is XORed in place with the key for its index modulo 5, so the key sequence
         // repeats every five chars and the caller's array is overwritten.
         result[index] = (char)(result[index] ^ keyAt(index % 5));
      }

      return (new String(result)).intern();
   }

   private static int keyAt(int position) {
      switch(position) {
      case 0:
         return 107;
      case 1:
         return 99;
      case 2:
         return 65;
      case 3:
         return 111;
      default:
         return 92;
      }
   }
}
