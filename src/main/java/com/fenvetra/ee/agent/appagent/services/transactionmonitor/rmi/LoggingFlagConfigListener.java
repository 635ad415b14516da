/*
 * Holds a process-wide on/off switch that starts enabled and follows one configuration property.
 * registerConfigListener subscribes this instance for that property under a service path taken
 * from strings. Each change notification for the property is parsed into a boolean and stored in a
 * static volatile field, which getEnabled reads. Only real changes of value are logged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LoggingFlagConfigListener implements ServicePropertyListener {

   @Override
   public void registerConfigListener(IConfigManager configGetter) {
      String[] properties = new String[] {propertyName};
      // The listener is registered as this instance, but the state it updates is static, so all
      // instances and getEnabled share one value.
      configGetter.registerConfigPropertyChangeListener(strings[1], properties, this);
   }

   @Override
   public void servicePropertyChanged(String servicePath, String propertyName, String newPropertyValue) {
      if (propertyName.equals(LoggingFlagConfigListener.propertyName)) {

         // The raw text is parsed with defaultEnabled supplied as the default value.
         boolean newValue = StringUtils.parseBoolean(newPropertyValue, defaultEnabled);
         // A repeated notification that carries the current value writes nothing and logs nothing.
         if (enabled != newValue) {
            logger.info(strings[0] + newValue);
            enabled = newValue;
         }
      }
   }

   public static boolean getEnabled() {
      return enabled;
   }

   public static final String propertyName;
   public static final boolean defaultEnabled = true;
   /**
    * volatile so a write made in servicePropertyChanged on one thread is seen by getEnabled
    * callers on other threads without locking.
    */
   private static volatile boolean enabled = LoggingFlagConfigListener.defaultEnabled;
   private static final String[] strings = {decodeXor(xorChars("")), // 0
       decodeXor(xorChars("")), // 1
   };
   static {
      propertyName = decodeXor(xorChars(""));
   }
   private static Logger logger = Logger.getLogger(decodeXor(xorChars("")));

   /**
    * XORs each char in place with a key that cycles by index modulo 5; for example, index 7 gives
    * 7 % 5 = 2, which selects 35. The result is interned.
    */
   private static String decodeXor(char[] s) {
      int offset = s.length;
      for (int i = 0; i < offset; i++) {
         s[i] ^= ((i % 5) == 0) ? 16 : ((i % 5) == 1) ? 3 : ((i % 5) == 2) ? 35 : ((i % 5) == 3) ? 91 : 46;
      }
      return new String(s).intern();
   }

   /**
    * Only a one-character literal is pre-XORed with 46 before decodeXor runs; longer literals pass
    * through unchanged.
    */
   private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1)
         chars[0] ^= 46;
      return chars;
   }
}
