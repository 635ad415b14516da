/*
 * Attaches a correlation header to an outgoing RMI call when the intercepted client method begins.
 * If the current transaction's current exit node is of type RMI, it builds the header with
 * ExitCallCorrelator. It hands the header to the stub in params[0] by reflectively calling a
 * method taking (int, Object), passing exitPointTypeCode 31 and the header. The begin hook returns
 * null in every case, and the end hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WlsRmiClientCorrelationInterceptor extends AbstractInterceptor {

   @Override
   public String getName() {
      // getName returns strings[0], while getDescription returns the field called name.
      return strings[0];
   }

   @Override
   public String getDescription() {
      return name;
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public boolean shouldPassParamsToOnMethodBegin() {
      return true;
   }

   @Override
   public Object onMethodBeginTracked(Object callingObject, String className, String methodName, Object[] params, int txId) {

      TransactionContext2 txCtxt = TransactionMonitorService4.getInstance().getCurrentTransaction();
      // Outside a transaction there is no exit node to correlate, so nothing is attached.
      if (txCtxt == null) {
         return null;
      }

      TransactionNode callNode = txCtxt.getCurrentExitNode();
      // Only exit nodes typed RMI get a header; any other type, or no current exit node, leaves
      // the stub untouched.
      if (callNode == null || callNode.getExitPointType() != TransactionExitPointType.RMI) {
         return null;
      }

      Object stub = params[0];

      try {
         String correlationHeader = ExitCallCorrelator.correlationHeader(txCtxt, callNode);
         ReflectionUtil.invokeMethodWithArgs(stub, strings[3],
                 paramTypes, new Object[] {exitPointTypeCode, correlationHeader});

         if (logger.isDebugEnabled()) {
            logger.debug(strings[2] + correlationHeader + strings[1] + callNode + "");
         }

      }
      catch (ReflectionException2 e) {
         if (!e.isSilent()) {
            logger.error(strings[4], e);
         }
      }

      return null;
   }

   @Override
   public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params, Throwable t, Object returnValue, int txId) {

      // NOOP
   }

   public static final int exitPointTypeCode = 31;
   private static final String name = decodeXor(xorChars(""));
   private static final int interceptorId = FastInterceptorClassRegistry.Id.WLSRMIClientCorrelationInterceptor.ordinal();
   private static final Logger logger = Logger.getLogger(decodeXor(xorChars(""))); //$NON-NLS-1$
   /**
    * Matches the argument array: exitPointTypeCode is boxed to Integer for the int slot, and the
    * header fills the Object slot.
    */
   private static final Class[] paramTypes = new Class[] {int.class, Object.class};
   private static final String[] strings = {
       decodeXor(xorChars("")), // 0
       decodeXor(xorChars("")), // 1
       decodeXor(xorChars("")), // 2
       decodeXor(xorChars("")), // 3
       decodeXor(xorChars("")), // 4
   };

   /**
    * XORs each char in place with five keys that cycle by index modulo 5, then interns the result.
    */
   private static String decodeXor(char[] s) {
      int offset = s.length;
      for (int i = 0; i < offset; i++) {
         s[i] ^= ((i % 5) == 0) ? 2 : ((i % 5) == 1) ? 109 : ((i % 5) == 2) ? 70 : ((i % 5) == 3) ? 57 : 23;
      }
      return new String(s).intern();
   }

   /**
    * Only a one-character literal gets an extra XOR with 23 first.
    */
   private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1)
         chars[0] ^= 23;
      return chars;
   }
}
