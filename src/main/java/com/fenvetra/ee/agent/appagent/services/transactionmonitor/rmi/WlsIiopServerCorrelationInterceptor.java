/*
 * Reads the correlation header after the intercepted server method returns: the begin hook does
 * nothing, and shouldCallOnMethodEnd is true. The end hook takes params[0] as the request and
 * reads a field holding a parent object. It calls a no-argument method on the parent to reach a
 * server request. It then calls a method with the int 777 to get a service context whose
 * byte-array field becomes the header in CorrelationContext. Failures are logged and swallowed.
 * When AgentFlags.toggleState is set, AgentFlags.passCount is incremented.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WlsIiopServerCorrelationInterceptor extends AbstractInterceptor {

   private static final String name;
   private static final String description;
   /**
    * One argument array is built once and reused on every call, paired with
    * ReflectConstants.INT_PARAM_TYPES.
    */
   private static final Object[] extraArgs = new Object[] {777};

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public boolean shouldPassParamsToOnMethodBegin() {
      return true;
   }

   @Override
   public boolean shouldCallOnMethodEnd() {
      return true;
   }

   @Override
   public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] params, int txId) {
      return null;
   }

   @Override
   public void onMethodEndTracked(Object obj, Object result, String className, String methodName, Object[] params, Throwable exception, Object onMethodBeginRetval, int txId) {

      // Snapshot taken before the try. The increment at the end writes back this snapshot plus one
      // rather than rereading the flag.
      int passCount = AgentFlags.passCount;

      try {

         // Logger levels are checked on every call here, not cached per instance.
         boolean debugEnabled = logger.isDebugEnabled();
         boolean traceEnabled = logger.isTraceEnabled();

         Object request = params[0];

         // These trace checks gate messages that are written at debug level.
         if (traceEnabled) {
            logger.debug(strings[4] + request + strings[6] + request.getClass().getName());
         }

         Object parent = ReflectionUtil.getFieldValue(request, strings[10]);

         if (traceEnabled) {
            logger.debug(strings[11] + parent);
         }

         Object serverRequest = ReflectionUtil.invokeMethod(parent, strings[9]);

         if (traceEnabled) {
            logger.debug(strings[0] + serverRequest);
         }

         Object serviceContext = ReflectionUtil.invokeMethodWithArgs(serverRequest, strings[2],
                 ReflectConstants.INT_PARAM_TYPES, extraArgs);

         if (traceEnabled) {
            logger.debug(strings[12] + serviceContext);
         }

         // A null service context skips header extraction entirely.
         if (serviceContext != null) {
            byte[] contextBytes = (byte[]) ReflectionUtil.getFieldValue(serviceContext, strings[7]);
            String corrCtxt = new String(contextBytes);
            if (debugEnabled) {
               logger.debug(strings[5] + corrCtxt);
            }

            // new String never returns null, so this branch runs whenever a service context was
            // found, even for an empty string. The WebSphere variant, by contrast, requires a
            // non-empty value.
            if (corrCtxt != null) {
               if (debugEnabled) {
                  logger.debug(strings[3] + corrCtxt + "");
               }
               CorrelationContext.getInstance().setCorrelationHeader(corrCtxt);
            }
         }
         // Logs a message when no context was found or when earlier passes have already been
         // counted.
         if (serviceContext == null || passCount != 0) {
            if (debugEnabled) {
               logger.debug(strings[8]);
            }
         }

      }
      catch (Exception e) {
         logger.warn(strings[1] + MethodExecutionEnvironment.toString(result, className, methodName, params), e);
      }

      // Sits outside the try so the count advances whether or not extraction failed. For example,
      // with passCount 2 and toggleState true, 3 is stored.
      if (AgentFlags.toggleState) {
         passCount++;
         AgentFlags.passCount = passCount;
      }
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   private static final int interceptorId = FastInterceptorClassRegistry.Id.WLSIIOPServerCorrelationInterceptor.ordinal();
   private static Logger logger = Logger.getLogger(decodeXor(xorChars(""))); //$NON-NLS-1$

   private static final String[] strings = {
       decodeXor(xorChars("")), // 0
       decodeXor(xorChars("")), // 1
       decodeXor(xorChars("")), // 2
       decodeXor(xorChars("")), // 3
       decodeXor(xorChars("")), // 4
       decodeXor(xorChars("")), // 5
       decodeXor(xorChars("")), // 6
       decodeXor(xorChars("")), // 7
       decodeXor(xorChars("")), // 8
       decodeXor(xorChars("")), // 9
       decodeXor(xorChars("")), // 10
       decodeXor(xorChars("")), // 11
       decodeXor(xorChars("")), // 12
   };

   static {
      description = decodeXor(xorChars(""));
      name = decodeXor(xorChars(""));
   }

   /**
    * XORs each char in place with five keys that cycle by index modulo 5, then interns the result.
    */
   private static String decodeXor(char[] s) {
      int offset = s.length;
      for (int i = 0; i < offset; i++) {
         s[i] ^= ((i % 5) == 0) ? 88 : ((i % 5) == 1) ? 59 : ((i % 5) == 2) ? 28 : ((i % 5) == 3) ? 10 : 24;
      }
      return new String(s).intern();
   }

   /**
    * Only a one-character literal gets an extra XOR with 24 first.
    */
   private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1)
         chars[0] ^= 24;
      return chars;
   }
}
