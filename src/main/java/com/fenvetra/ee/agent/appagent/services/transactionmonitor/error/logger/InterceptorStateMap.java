/*
 * Class-keyed map of interceptor helper states with a hard cap. put stores an entry only while
 * fewer than 10 are held, and the first rejected put logs an error that names the key class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.util.collections.ClassStringMap;

final class InterceptorStateMap extends ClassStringMap<Class, ALoggerInterceptorHelper.State> {
   /**
    * Set after the first rejection so that later rejections log nothing. The field is
    * package-private rather than private.
    */
   boolean limitWarned = false;
   private static final String ERROR_PREFIX = decode("".toCharArray());

   InterceptorStateMap() {
   }

   // holds at most 10 entries; further classes are rejected and reported once
   @Override
   public ALoggerInterceptorHelper.State put(Class key, ALoggerInterceptorHelper.State value) {
      // The cap counts entries, not new keys, so once 10 are held even a put for a key already
      // present is rejected instead of replacing its value.
      if (this.size() < 10) {
         return (ALoggerInterceptorHelper.State)super.put(key, value);
      } else {
         if (!this.limitWarned) {
            InterceptorLogs.getLogger().error(ERROR_PREFIX + key.getName());
            this.limitWarned = true;
         }

         // Rejection returns null, the same result as a successful put of a new key, so callers
         // cannot tell the two apart from the result.
         return null;
      }
   }

   private static String decode(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         result[index] = (char)(result[index] ^ keyAt(index % 5));
      }

      return (new String(result)).intern();
   }

   private static int keyAt(int position) {
      switch(position) {
      case 0:
         return 46;
      case 1:
         return 27;
      case 2:
         return 99;
      case 3:
         return 84;
      default:
         return 102;
      }
   }
}
