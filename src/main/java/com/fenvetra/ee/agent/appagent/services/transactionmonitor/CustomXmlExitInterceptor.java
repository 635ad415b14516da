/*
 * Intercepts configured methods and turns the objects they carry into exit calls correlated with
 * the current transaction. Each call enters process, which looks up the interceptor's
 * AgentConfigFlags by id, extracts data with MethodDataExtractor at begin or at end depending on
 * the gatherer type, and passes each extracted element to invokeCorrelation. That method names the
 * exit call via buildCorrelationKey, opens it on the transaction demarcator and hands its id to a
 * shared CustomCorrelationInterceptor. A non-null result from the begin hook tells the end hook
 * the work is done.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class CustomXmlExitInterceptor extends AbstractInterceptor
{
  private static final Logger logger;
  /**
   * Created once in the static block and shared by every instance; invokeCorrelation uses it for
   * each element.
   */
  static CustomCorrelationInterceptor correlator;
  private static final String[] messages = { decode(toChars("")), decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")) };

  static
  {
    logger = Logger.getLogger(decode(toChars("")));
    correlator = new CustomCorrelationInterceptor();
  }

  public Object onMethodBeginTracked(Object object, String className, String methodName, Object[] params, int interceptorId)
  {
    // Boolean.TRUE marks the call as handled at begin; it comes back as beginReturnValue, and the
    // end hook then skips its own pass.
    return process(object, className, methodName, params, null, null, false, interceptorId) ? Boolean.TRUE : null;
  }

  public void onMethodEndTracked(Object beginReturnValue, Object object, String className, String methodName, Object[] params, Throwable throwable, Object returnValue, int interceptorId)
  {
    // The post-invoke pass runs only when begin returned null, meaning nothing was handled at
    // begin.
    if (beginReturnValue == null)
      process(object, className, methodName, params, returnValue, throwable, true, interceptorId);
  }

  private boolean process(Object object, String className, String methodName, Object[] params, Object returnValue, Throwable throwable, boolean postInvoke, int interceptorId)
  {
    int iterationFlag = AgentFlags.iterationFlag;
    TransactionContext transactionContext = AgentContext.getCurrent().getTransactionContext();
    // Gathering happens only inside a transaction whose runtime state has no current node; with a
    // node already set, control falls to the debug log at the end and false is returned.
    if (transactionContext.getRuntimeState() != null && transactionContext.getRuntimeState().getCurrentNode() == null) {
      // A null result means no configuration is registered for this interceptor id, so nothing is
      // gathered.
      AgentConfigFlags runtimeFlags = TransactionRegistryLookup.findInterceptorTarget(interceptorId);
      if (runtimeFlags != null) {
        MethodInvocationDataGathererConfig extractorConfig = runtimeFlags.getGathererConfig();
        // Chooses the phase: a gatherer type equal to messages[3] gathers only after the call, any
        // other type only at begin. For example, that type at begin gives false == true, so this
        // branch is skipped and the mismatch is logged.
        if (postInvoke == extractorConfig.getGathererType().equals(messages[3])) {
          Object dataElement = MethodDataExtractor.gatherObject(object, className, methodName, params, returnValue, extractorConfig);
          // A null element or a disabled configuration still returns true, so at begin the call
          // counts as handled and the end hook does nothing more.
          if ((dataElement == null) || (!runtimeFlags.isEnabled())) {
            if (logger.isDebugEnabled()) {
              logger.debug(messages[12] + (dataElement == null ? messages[6] : dataElement.getClass().getName()));
            }
            return true;
          }

          if (logger.isDebugEnabled()) {
            logger.debug(messages[4] + dataElement.getClass().getName());
          }
          // Collections and arrays are unwrapped so each element becomes its own exit call; with a
          // non-zero iterationFlag only the first element is used.
          if ((dataElement instanceof Collection)) {
            for (Object o : (Collection) dataElement) {
              invokeCorrelation(o, runtimeFlags, transactionContext.getRuntimeState(), object, className, methodName, params, throwable, returnValue);
              if (iterationFlag != 0) break;
            }
            return true;
          }
          if (dataElement.getClass().isArray()) {
            if (logger.isDebugEnabled()) {
              logger.debug(messages[11] + dataElement.getClass().getName());
            }

            for (Object curDataElement : (Object[]) dataElement) {
              invokeCorrelation(curDataElement, runtimeFlags, transactionContext.getRuntimeState(), object, className, methodName, params, throwable, returnValue);
              if (iterationFlag != 0) break;
            }
            return true;
          }

          if (logger.isDebugEnabled()) {
            logger.debug(messages[9]);
          }
          invokeCorrelation(dataElement, runtimeFlags, transactionContext.getRuntimeState(), object, className, methodName, params, throwable, returnValue);
          return true;
        }
        if (logger.isDebugEnabled()) {
          logger.debug(messages[10] + (postInvoke ? messages[14] : messages[5]) + messages[8] + (postInvoke ? messages[5] : messages[14]));
        }
      }
      if (iterationFlag == 0) {
        return false;
      }
    }
    // Without runtime state nothing is gathered; the state is only reported when debug logging is
    // on.
    if (transactionContext.getRuntimeState() == null) {
      if (!logger.isDebugEnabled()) {
        return false;
      }
      logger.debug(messages[13]);
      if (iterationFlag == 0) {
        return false;
      }
    }
    if (transactionContext.getRuntimeState().getCurrentNode() != null && logger.isDebugEnabled()) {
      logger.debug(messages[7]);
    }
    return false;
  }

  /**
   * Each element gets its own exit call: beginExternalCall returns an id, the optional suffix
   * messages[15] is appended before correlation, and the finally block ends the call even if
   * correlate throws, so no exit call is left open.
   */
  private void invokeCorrelation(Object originalObject, AgentConfigFlags runtimeFlags, TransactionContext2 parentContext, Object object, String className, String methodName, Object[] params, Throwable throwable, Object returnValue) {
    if (logger.isDebugEnabled()) {
      logger.debug(messages[17] + originalObject.getClass().getName());
    }

    ITransactionDemarcator demarcator = AgentDelegate.getTransactionDemarcator();
    String exitCallName = buildCorrelationKey(runtimeFlags, originalObject, object, className, methodName, params, throwable, returnValue);
    String exitCallId = demarcator.beginExternalCall(exitCallName, exitCallName, false);
    try
    {
      if (runtimeFlags.hasSuffix()) {
        exitCallId = exitCallId + messages[15];
      }

      boolean result = correlator.correlate(parentContext, runtimeFlags.getCorrelationSource(), originalObject, exitCallId);
      if (logger.isDebugEnabled())
        logger.debug(messages[16] + result);
    } finally {
      demarcator.endExternalCall(false, null);
    }
  }

  /**
   * Picks the exit-call name by name source: messages[0] returns the fixed name as is, messages[1]
   * reads it from the extracted element alone, and any other source reads it from the intercepted
   * call's target, arguments and return value. String.valueOf turns a null result into the text
   * null. Only gathered names get the prefix, so prefix P and data x give Px.
   */
  private String buildCorrelationKey(AgentConfigFlags runtimeFlags, Object originalObject, Object object, String className, String methodName, Object[] params, Throwable throwable, Object returnValue) {
    MethodInvocationDataGathererConfig aConfig = runtimeFlags.getNameConfig();
    if (runtimeFlags.getNameSource().equals(messages[0])) {
      return runtimeFlags.getFixedName();
    }
    String dataName;
    if (runtimeFlags.getNameSource().equals(messages[1])) {
      dataName = String.valueOf(MethodDataExtractor.gatherObject(originalObject, null, null, null, null, aConfig));
      if (AgentFlags.iterationFlag != 0) {
        dataName = String.valueOf(MethodDataExtractor.gatherObject(object, className, methodName, params, returnValue, aConfig));
      }
    } else {
      dataName = String.valueOf(MethodDataExtractor.gatherObject(object, className, methodName, params, returnValue, aConfig));
    }

    return runtimeFlags.getPrefix() != null ? runtimeFlags.getPrefix() + dataName : dataName;
  }

  public int getInterceptorId()
  {
    // The id is the enum ordinal, so it changes if the constants of
    // FastInterceptorClassRegistry.Id are reordered.
    return FastInterceptorClassRegistry.Id.CustomXMLExitInterceptor.ordinal();
  }

  public String getName()
  {
    return messages[2];
  }

  public String getDescription()
  {
    return messages[18];
  }

  public int getPriority()
  {
    return 6003;
  }

  /**
   * These three hooks returning true are what make params, the end callback and returnValue
   * available to process.
   */
  public boolean shouldPassParamsToOnMethodBegin()
  {
    return true;
  }

  public boolean shouldCallOnMethodEnd()
  {
    return true;
  }

  public boolean shouldPassReturnValueToOnMethodEnd()
  {
    return true;
  }

  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    // A one-character input gets an extra XOR with 0x3c here before decode applies its
    // per-position key; longer inputs pass through unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0x3c;
    }
    return chars;
  }

  // XOR-decodes the stored text with a repeating five-value key
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 81;
          break;
        case 1:
          key = 51;
          break;
        case 2:
          key = 55;
          break;
        case 3:
          key = 119;
          break;
        default:
          key = 60;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
