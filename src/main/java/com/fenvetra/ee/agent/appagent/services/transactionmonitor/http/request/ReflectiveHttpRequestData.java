/*
 * Request wrapper for a request object read through reflection. A nested object, taken from the
 * request under KEYS[5], is loaded once into cachedRequest and supplies the URI and servlet type.
 * Header values and the status code are read from the request itself. Each reflective failure is
 * logged as a warning and turned into null or -1 instead of being thrown. Both addresses are empty
 * strings, and other values keep the defaults of DefaultHttpRequestData.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveHttpRequestData extends DefaultHttpRequestData {
   /**
    * Loaded on first use by loadRequest() and reused for later lookups.
    */
   private Object cachedRequest;
   private static Logger LOG;
   private static final String[] KEYS = new String[]{decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars(""))};

   static {
      LOG = Logger.getLogger(decryptString(toXorChars("")));
   }

   /**
    * Single-character input gets an extra XOR with 82 before decryptString(); for such input the
    * net key on index 0 is 82 ^ 71 = 21.
    */
   private static char[] toXorChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= '\u0052';
      }

      return chars;
   }

   @Override
   public String getRequestUri() {
      try {
         this.loadRequest();
         return (String)ReflectionUtil.getProperty(this.cachedRequest, KEYS[0]);
      } catch (ReflectionException e) {
         LOG.warn(KEYS[1], e);
         return null;
      }
   }

   /**
    * Returns null when no target is bound. Otherwise it calls a method taking one String on the
    * request and reads a property of the first element of the returned array; a null or empty
    * array gives null.
    */
   @Override
   public String getHeaderValue(String name) {
      if(this.target == null) {
         return null;
      } else {
         try {
            Object[] results = (Object[])ReflectionUtil.invokeMethod(this.request, KEYS[3], ReflectConstants.STRING_ARGUMENT_TYPES, new Object[]{name});
            return results != null && results.length > 0?(String)ReflectionUtil.getProperty(results[0], KEYS[4]):null;
         } catch (ReflectionException e) {
            LOG.warn(KEYS[2], e);
            return null;
         }
      }
   }

   // Decodes an obfuscated string constant.
   private static String decryptString(char[] chars) {
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         char value = chars[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 71;
            break;
         case 1:
            key = 125;
            break;
         case 2:
            key = 81;
            break;
         case 3:
            key = 120;
            break;
         default:
            key = 82;
         }

         chars[index] = (char)(value ^ key);
      }

      return (new String(chars)).intern();
   }

   @Override
   public String getServletType() {
      try {
         this.loadRequest();
         return (String)ReflectionUtil.getProperty(this.cachedRequest, KEYS[9]);
      } catch (ReflectionException e) {
         LOG.warn(KEYS[7], e);
         return null;
      }
   }

   /**
    * Starts at -1, which is returned when there is no response object or a lookup fails; the
    * property must hold a Long, which is narrowed to int.
    */
   @Override
   public int getStatusCode() {
      int status = -1;

      try {
         Object response = ReflectionUtil.getProperty(this.request, KEYS[8]);
         if(response != null) {
            Object value = ReflectionUtil.getProperty(response, KEYS[6]);
            status = (new Long(((Long)value).longValue())).intValue();
         }
      } catch (ReflectionException e) {
         LOG.warn(KEYS[7], e);
      }

      return status;
   }

   /**
    * A null result leaves the field unset, so the lookup is tried again on the next call.
    */
   private void loadRequest() throws ReflectionException {
      if(this.cachedRequest == null) {
         this.cachedRequest = ReflectionUtil.getProperty(this.request, KEYS[5]);
      }

   }

   @Override
   public String getLocalAddress() {
      return "";
   }

   @Override
   public String getRemoteAddress() {
      return "";
   }
}
