/*
 * Resolves a named property from a map-type JMS message. resolve reads the property name from the
 * settings map under PROPERTY_KEY. It then asks the MapMessageInfo view for that entry as a
 * string, but only when the context's message type is MAP. A missing name, a non-map message or a
 * missing entry all yield null, and debug logging runs along each path. The static initializer
 * fills the key, the log prefixes and the logger name through toChars and decode before resolve
 * can run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class MapMessagePropertyLookup extends MetricAggregator {
   private static final String[] strings;
   private static final Logger logger;
   public static final String PROPERTY_KEY;

   @Override
   public String resolve(TransactionContext3 context, Map<String, String> properties) {
      boolean flag = RuntimeFlags.stateMe;
      // The cast requires the caller to pass a JmsMessageInfo; any other context throws
      // ClassCastException here.
      JmsMessageInfo message = (JmsMessageInfo)context;
      String key = properties.get(PROPERTY_KEY);
      if(logger.isDebugEnabled()) {
         logger.debug(strings[0] + key + "");
      }

      // Without a configured property name there is nothing to look up, so null is returned before
      // the message is touched.
      if(key == null) {
         if(logger.isDebugEnabled()) {
            logger.debug(strings[2] + key + "");
         }

         return null;
      } else {
         // Only map messages are read. For any other message type, control falls through to the
         // null return below.
         if(message.getMessageType() == MessageType.MAP) {
            String value = ((MapMessageInfo)message).getStringProperty2(key);
            // A null value means the map has no such entry, and that case is treated the same as a
            // non-map message.
            if(value != null) {
               if(logger.isDebugEnabled()) {
                  logger.debug(strings[1] + value + "");
               }

               return value;
            }
         }

         if(logger.isDebugEnabled()) {
            logger.debug(strings[0] + key + "");
         }

         if(logger.isDebugEnabled()) {
            logger.debug(strings[2] + key + "");
         }

         if(RuntimeFlags.stateA) {
            RuntimeFlags.stateMe = !flag;
         }

         return null;
      }
   }

   static {
      String[] values = new String[3];
      // PROPERTY_KEY is public so that code building the settings map can use the same key that
      // resolve reads.
      PROPERTY_KEY = decode(toChars(""));
      values[0] = decode(toChars(""));
      values[1] = decode(toChars(""));
      values[2] = decode(toChars(""));
      strings = values;
      logger = Logger.getLogger(decode(toChars("")));
   }

   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      // Only one-character inputs are pre-XORed here. decode then XORs position 0 with 51, so a
      // single character ends up XORed with 24 ^ 51 = 43 overall. Longer inputs pass through
      // unchanged.
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 24);
      }

      return chars;
   }

   // XOR-decodes the characters with a rotating five-value key
   private static String decode(char[] chars) {
      int length = chars.length;

      // The key cycles with the position. For example, position 7 gives 7 % 5 = 2, so that
      // character is XORed with 76, while positions 0, 5 and 10 all use 51.
      for(int i = 0; length > i; ++i) {
         char current = chars[i];
         int key;
         switch(i % 5) {
         case 0:
            key = 51;
            break;
         case 1:
            key = 84;
            break;
         case 2:
            key = 76;
            break;
         case 3:
            key = 37;
            break;
         default:
            key = 24;
         }

         chars[i] = (char)(current ^ key);
      }

      // Interning makes equal decoded constants share one String instance.
      return (new String(chars)).intern();
   }
}
