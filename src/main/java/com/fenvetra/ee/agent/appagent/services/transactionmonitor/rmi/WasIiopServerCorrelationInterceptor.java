/*
 * Pulls a correlation header out of an incoming request when the intercepted method begins. It
 * takes the first argument as the request and reflectively calls a no-argument method on it. It
 * then calls a method taking the int 777 on that result and reads a byte-array field from what
 * comes back. A non-empty decoded string is stored in the CorrelationContext singleton.
 * onMethodEndTracked throws IllegalStateException if it is ever called, so all work happens in the
 * begin hook.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WasIiopServerCorrelationInterceptor extends AbstractInterceptor {

   private static final String name;
   private static final String description;

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public boolean shouldPassParamsToOnMethodBegin() {
      // Must be true because the begin hook reads params[0] as the request.
      return true;
   }

   @Override
   public Object onMethodBeginTracked(Object contextObject, String className, String methodName, Object[] params, int txId) {

      // AgentFlags.branchGuard is read once at entry, so a change during the call does not affect
      // this invocation.
      boolean branchGuard = AgentFlags.branchGuard;

      // debugLogging is fixed when the instance is built, so a later change to the logger level
      // does not change trace output for an existing instance.
      boolean loggerTrace = debugLogging;
      Object request = params[0];

      try {

         Object serviceContext = ReflectionUtil.invokeMethod(request, strings[6]);
         // paramTypes declares one int parameter, matching the single boxed 777 argument.
         Object serviceContextOctets = ReflectionUtil.invokeMethodWithArgs(serviceContext, strings[3], paramTypes, new Object[] {777});
         if (serviceContextOctets != null) {

            byte[] context = (byte[]) ReflectionUtil.getFieldValue(serviceContextOctets, strings[1]);
            // new String(byte[]) decodes with the platform default charset.
            String correlationCtxt = new String(context);
            if (StringUtils.isNotEmpty(correlationCtxt)) {
               if (loggerTrace) {
                  logger.debug(strings[5] + correlationCtxt + "");
               }
               CorrelationContext.getInstance().setCorrelationHeader(correlationCtxt);
            }
            // When branchGuard was false, the method returns here and skips both the toggle and
            // the trailing debug message. Otherwise it flips AgentFlags.toggleState, which the
            // WebLogic IIOP interceptor reads to decide whether to count a pass.
            if (!branchGuard) {
               return null;
            }
            AgentFlags.toggleState = !AgentFlags.toggleState;
         }
         // Reached when no service-context octets were found, or after the toggle.
         if (loggerTrace) {
            logger.debug(strings[4]);
         }
      }
      catch (Throwable t) {
         logger.warn(strings[2] + MethodExecutionEnvironment.toString(contextObject, className, methodName, params), t);
      }
      // No state is carried to the end hook.
      return null;
   }

   @Override
   public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params, Throwable t, Object returnValue, int txId) {
      throw new IllegalStateException(strings[0]);
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   /**
    * This instance initializer can use the static logger declared further down because static
    * initialization finishes before any instance is created.
    */
   private boolean debugLogging = logger.isDebugEnabled();
   private static final int interceptorId = FastInterceptorClassRegistry.Id.WASIIOPServerCorrelationInterceptor.ordinal();
   private static final String[] strings = {
       decodeXor(xorChars("")), // 0
       decodeXor(xorChars("")), // 1
       decodeXor(xorChars("")), // 2
       decodeXor(xorChars("")), // 3
       decodeXor(xorChars("")), // 4
       decodeXor(xorChars("")), // 5
       decodeXor(xorChars("")), // 6
   };
   static {
      name = decodeXor(xorChars(""));
      description = decodeXor(xorChars(""));
   }
   private static Logger logger = Logger.getLogger(decodeXor(xorChars("")));
   private static final Class[] paramTypes = new Class[] {int.class};

   /**
    * XORs each char in place with five keys that cycle by index modulo 5, then interns the result.
    */
   private static String decodeXor(char[] s) {
      int offset = s.length;
      for (int i = 0; i < offset; i++) {
         s[i] ^= ((i % 5) == 0) ? 29 : ((i % 5) == 1) ? 127 : ((i % 5) == 2) ? 70 : ((i % 5) == 3) ? 69 : 80;
      }
      return new String(s).intern();
   }

   /**
    * Only a one-character literal gets an extra XOR with 80 first.
    */
   private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1)
         chars[0] ^= 80;
      return chars;
   }
}
