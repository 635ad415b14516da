/*
 * Interceptor that acts only at method exit. When the return value is non-null and its class name
 * is not in ScalaTransactionContext.excludedNames, it takes the pending name from
 * ScalaTransactionContext and caches it against that return value. The begin hook does nothing and
 * returns null. Its strings are built at class load in two passes: toXorChars handles single-char
 * input, then decodeChars applies a per-position XOR.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ResultCaptureInterceptor extends AbstractInterceptor {

 private static final String interceptorName = decodeChars(toXorChars(""));
 private static final String interceptorDescription = decodeChars(toXorChars(""));
 private static final int interceptorId = FastInterceptorClassRegistry.Id.AkkaMessageDeserializerInterceptor.ordinal();
 private static Logger logger = Logger.getLogger(decodeChars(toXorChars("")));
 private static final String[] strings = { decodeChars(toXorChars("")), decodeChars(toXorChars("")) };

 public Object onMethodBeginTracked(Object invokedObject, String className,
   String methodName, Object[] paramValues, int backendId) {
  return null;
 }

 public void onMethodEndTracked(Object state, Object invokedObject,
   String className, String methodName, Object[] paramValues,
   Throwable thrown, Object returnValue, int backendId) {
  if (logger.isDebugEnabled()) {
   // The debug line names the return value's class, or uses a fixed text when the value is null.
   String classCheck = returnValue == null ? strings[0] : returnValue.getClass().getName();
   logger.debug(strings[1] + classCheck);
  }
  // A null result or an excluded class name skips both takePendingName and cacheName.
  if (returnValue != null && !ScalaTransactionContext.excludedNames.contains(returnValue.getClass().getName())) {
   String nameFromPlay = ScalaTransactionContext.takePendingName();
   ScalaTransactionContext.cacheName(returnValue, nameFromPlay);
  }
 }

 public int getInterceptorId() {
  return interceptorId;
 }
 
 @Override
 public String getName() {
  return interceptorName;
 }
 
 @Override
 public String getDescription() {
  return interceptorDescription;    
 }

 public boolean shouldCallOnMethodEnd() {
  return true;
 }

 public boolean shouldPassParamsToOnMethodBegin() {
  return true;
 }

 /**
  * Returning true asks the engine to pass returnValue, which the end hook depends on.
  */
 public boolean shouldPassReturnValueToOnMethodEnd() {
  return true;
 }
 
 private static char[] toXorChars(String s) {
   char[] ca = s.toCharArray();
   // Only a one-char input is changed here, by XOR with 50. Inputs of any other length pass
   // through unchanged.
   if (ca.length == 1) {
     ca[0] = (char)(ca[0] ^ 50);
   }
   return ca;
 }
 
 private static String decodeChars(char[] ca) {
  // Keys by position mod 5 are 123, 127, 123, 67 and 50. A one-char input therefore ends up XORed
  // with 50 in toXorChars and then with 123 here.
  for (int i=0, len = ca.length; i<len; i++) {
    char c = ca[i];
    switch(i%5) {
      case 0:
        ca[i] = (char)(c ^ 123);
        break;
      case 1:
        ca[i] = (char)(c ^ 127);
        break;
      case 2:
        ca[i] = (char)(c ^ 123);
        break;
      case 3:
        ca[i] = (char)(c ^ 67);
        break;
      default:
        ca[i] = (char)(c ^ 50);
        break;
    }
  }
  return new String(ca).intern();
 }

}
