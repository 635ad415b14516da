/*
 * Interceptor that, at method entry, reads an int status from a field of the second intercepted
 * argument and passes it to the error detector's recordStatusCode, together with the first
 * argument and a ContextNameResolver. At method exit it calls clearPending on the same detector.
 * The detector is fetched when each instance is constructed, from the transaction monitor
 * context's error configurator, so that context must be available by then. The name, description
 * and lookup strings are built once at class load by toXorChars.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletCorrelationResolver;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ResponseRecordInterceptor extends AbstractInterceptor {

 private static final String name = toXorChars("");
 private static final Logger logger = Logger.getLogger(name);
 private static final String description = toXorChars("");
 private static final int interceptorId = FastInterceptorClassRegistry.Id.PlayForJavaHttpErrorCodeInterceptor.ordinal();
 private final ServletCorrelationResolver servletStats = new ContextNameResolver(); 
 /**
  * The context returned by getContext is cast and dereferenced here, so a null context throws
  * NullPointerException when the interceptor is constructed.
  */
 private final HttpErrorDetector sink = ((AgentContext) TransactionMonitorService4.getContext()).getErrorConfigurator().getRedirectHandler();
 private static final String lookupName = toXorChars("");
 
 public Object onMethodBeginTracked(Object invokedObject, String className,
   String methodName, Object[] paramValues, int backendId) {
  boolean flowFlag = AgentFlags.flowFlag;
  // paramValues needs at least two entries, because the field named by lookupName is read
  // reflectively from the second entry.
  Object fieldValue = ReflectionUtil.getFieldValue(paramValues[1], lookupName);
  // Unboxing assumes the field holds an Integer: a null value throws NullPointerException and any
  // other type throws ClassCastException.
  int status = (Integer) fieldValue;
  sink.recordStatusCode(status, paramValues[0], servletStats);
  // The flag is sampled at entry, and when it is set each call flips the shared
  // AgentFlags.flowToggle.
  if (flowFlag) {
   boolean toggle = AgentFlags.flowToggle;
   toggle = !toggle;
   AgentFlags.flowToggle = toggle;
  }
  // No state is carried to onMethodEndTracked, which ignores its state argument.
  return null;
 }
 
 public String getName() {
  return name;
 }

 public String getDescription() {
  return description;
 }
 
 public void onMethodEndTracked(Object state, Object invokedObject,
   String className, String methodName, Object[] paramValues,
   Throwable thrown, Object returnValue, int backendId) {
  // Clears whatever the detector holds pending and uses nothing from the begin hook.
  sink.clearPending();
 }

 /**
  * Returning true asks for onMethodEndTracked, where clearPending runs.
  */
 public boolean shouldCallOnMethodEnd() {
  return true;
 }

 /**
  * The begin hook reads paramValues[0] and paramValues[1], so it needs the parameters passed.
  */
 public boolean shouldPassParamsToOnMethodBegin() {
  return true;
 }

 public int getInterceptorId() {
  return interceptorId;
 }
 
 // Decodes an obfuscated string constant.
 private static String toXorChars(String s) {
   // Each char is XORed with a key chosen by its position mod 5 (123, 108, 46, 92, 16), so running
   // the routine twice restores the input; for example, index 7 uses key 46. An empty input gives
   // an empty string.
   char[] ca = s.toCharArray();
   for (int i=0, len = ca.length; i<len; i++) {
     char c = ca[i];
     switch(i%5) {
       case 0:
         ca[i] = (char)(c ^ 123);
         break;
       case 1:
         ca[i] = (char)(c ^ 108);
         break;
       case 2:
         ca[i] = (char)(c ^ 46);
         break;
       case 3:
         ca[i] = (char)(c ^ 92);
         break;
       default:
         ca[i] = (char)(c ^ 16);
         break;
     }
   }
   // Interning lets equal results share one instance.
   return new String(ca).intern();
 }

}
