/*
 * Interceptor that, at the start of a tracked call and only while SwitchConfigListener reports
 * enabled, reads the session from the first argument, takes the path of its request URI and tags
 * both the intercepted object and the session's request with that path through
 * AgentDisabledHandler. It returns no state and does nothing when the method ends. Reflection
 * failures are logged only when not recoverable. Its id, name, description and log texts are fixed
 * once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;

public class WebSocketOnOpenInterceptor extends AbstractInterceptor {
   /**
    * Ordinal of this class's entry in FastInterceptorClassRegistry.Id, assigned in the static
    * initializer.
    */
   private static final int interceptorId;
   private static final String name;
   private static final String description;
   private static final Logger logger;
   private static final String[] stringTable;

   public int getInterceptorId() {
      return interceptorId;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   /**
    * Returning true makes paramValues reach onMethodBeginTracked, which reads the session from
    * them.
    */
   public boolean shouldPassParamsToOnMethodBegin() {
      return true;
   }

   /**
    * Returns null on every path, so onMethodEndTracked never receives state from here.
    */
   public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int operationId) {
      if(!SwitchConfigListener.isEnabled()) {
         return null;
      } else {
         try {
            // Requires more than one argument, even though only the first, the session, is read.
            if(paramValues != null && paramValues.length > 1) {
               Object session = paramValues[0];
               // The session's URI is read by reflection from a field named in the table and cast
               // to URI; only its path is used.
               URI requestUri = (URI)ReflectionUtil.getField(session, stringTable[0]);
               String path = requestUri.getPath();
               if(path != null) {
                  // The intercepted object is tagged first; the request is looked up and tagged
                  // only when a non-null path exists, with the same path value.
                  AgentDisabledHandler.tagTarget(invokedObject, path);
                  if(logger.isDebugEnabled()) {
                     logger.debug(stringTable[2] + invokedObject + stringTable[4] + path);
                  }

                  Object request = ReflectionUtil.getField(session, stringTable[3]);
                  AgentDisabledHandler.tagRequest(request, path);
               }
            }
         } catch (ReflectionException2 e) {
            // Recoverable reflection errors are dropped without logging, and the call still
            // returns null.
            if(!e.isRecoverable()) {
               logger.warn(stringTable[1], e);
            }
         }

         return null;
      }
   }

   /**
    * Nothing to finish here, since onMethodBeginTracked keeps no state.
    */
   public void onMethodEndTracked(Object invokedObject, Object state, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int operationId) {
   }

   static {
      // the constant strings are kept XOR-masked and decoded here
      String[] strings = new String[5];

      // Each constant below goes through the same position cycle of keys 5, 24, 101, 38, 68,
      // decoding its char array in place before it is interned.
      char[] chars = "".toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 5;
            break;
         case 1:
            key = 24;
            break;
         case 2:
            key = 101;
            break;
         case 3:
            key = 38;
            break;
         default:
            key = 68;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      name = (new String(chars)).intern();

      chars = "".toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 5;
            break;
         case 1:
            key = 24;
            break;
         case 2:
            key = 101;
            break;
         case 3:
            key = 38;
            break;
         default:
            key = 68;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      description = (new String(chars)).intern();

      chars = "".toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 5;
            break;
         case 1:
            key = 24;
            break;
         case 2:
            key = 101;
            break;
         case 3:
            key = 38;
            break;
         default:
            key = 68;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      strings[0] = (new String(chars)).intern();

      chars = "".toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 5;
            break;
         case 1:
            key = 24;
            break;
         case 2:
            key = 101;
            break;
         case 3:
            key = 38;
            break;
         default:
            key = 68;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      strings[1] = (new String(chars)).intern();

      chars = "".toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 5;
            break;
         case 1:
            key = 24;
            break;
         case 2:
            key = 101;
            break;
         case 3:
            key = 38;
            break;
         default:
            key = 68;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      strings[2] = (new String(chars)).intern();

      chars = "".toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 5;
            break;
         case 1:
            key = 24;
            break;
         case 2:
            key = 101;
            break;
         case 3:
            key = 38;
            break;
         default:
            key = 68;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      strings[3] = (new String(chars)).intern();

      chars = "".toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 5;
            break;
         case 1:
            key = 24;
            break;
         case 2:
            key = 101;
            break;
         case 3:
            key = 38;
            break;
         default:
            key = 68;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      strings[4] = (new String(chars)).intern();

      stringTable = strings;
      // The id is the enum ordinal, so it changes whenever entries of
      // FastInterceptorClassRegistry.Id are reordered.
      interceptorId = FastInterceptorClassRegistry.Id.WebSocketOnOpenInterceptor.ordinal();
      // The logger is named with this interceptor's name, which is why name is decoded before this
      // line.
      logger = Logger.getLogger(name);
   }
}
