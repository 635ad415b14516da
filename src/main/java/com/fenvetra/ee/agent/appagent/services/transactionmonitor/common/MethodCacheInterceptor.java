/*
 * Handles method exits by resolving an activity for the intercepted call and, when no transaction
 * context exists yet, linking the call to an earlier exit call. It looks up a correlation id by a
 * resolved marker name in the agent's exit call tracker. It then installs either a correlation
 * header or a correlation context on the agent context and starts tracking through a call stack
 * delegate. On method entry it only passes an end event to that delegate when a transaction
 * context is already active. Both hooks skip agent threads and calls rejected by the slot's
 * activity filters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MethodCacheInterceptor extends AbstractInterceptor {

  private static final Logger logger;
  private static final String name;
  private static final String description;
  /**
   * Receives every begin or end event this interceptor forwards, so call stack tracking is done by
   * the delegate rather than here.
   */
  private final CallStackInterceptor delegate = new CallStackInterceptor();
  /**
   * Fetched from the agent context singleton when the object is constructed, so that singleton
   * must be usable before any instance is created.
   */
  private final ExitCallTracker cache = AgentContext.getInstance().getExitCallTracker();
  private static final String[] messages;

  static {
    // Decodes all strings once at class load, and creates the logger last, from a decoded name.
    String[] strings = new String[8];
    name = decode(toCharBuffer(""));
    description = decode(toCharBuffer(""));
    strings[0] = decode(toCharBuffer(""));
    strings[1] = decode(toCharBuffer(""));
    strings[2] = decode(toCharBuffer(""));
    strings[3] = decode(toCharBuffer(""));
    strings[4] = decode(toCharBuffer(""));
    strings[5] = decode(toCharBuffer(""));
    strings[6] = decode(toCharBuffer(""));
    strings[7] = decode(toCharBuffer(""));
    messages = strings;
    logger = Logger.getLogger(decode(toCharBuffer("")));
  }

  public MethodCacheInterceptor() {
  }

  /**
   * Returns null on every path, so the matching end hook receives no state from this method.
   */
  public Object onMethodBeginTracked(final Object object, final String className, final String methodName, final Object[] args, final int matchIdx) {
    if (CustomActivityHelper.isInAgentThread()) {
      return null;
    } else {
      TransactionDefinition dg = CustomActivityHelper.findDataGathererForSlot(matchIdx);
      boolean debugEnabled = logger.isDebugEnabled();
      // Throwable and return value are passed as null because neither exists at method entry.
      if (!CustomActivityHelper.passesActivityFilters(dg.getActivityScope(), object, className, methodName, args, null, null)) {
        if (debugEnabled) {
          logger.debug(messages[0]);
        }

        return null;
      } else {
        TransactionContext2 ac = AgentContext.getInstance().getTransactionContext();
        if (null != ac && ac.isActive()) {
          if (debugEnabled) {
            logger.debug(messages[1] + ac);
          }

          // Forwards to the delegate's end handler, not its begin handler, passing an opaque byte
          // 3 and null throwable and return value.
          this.delegate.onMethodEndTracked(BaseTransactionInterceptor.toByte((byte)3), object, className, methodName, args, null, null, matchIdx);
        }

        return null;
      }
    }
  }

  /**
   * Only acts when no transaction context is active on this thread; otherwise it returns without
   * doing anything.
   */
  public void onMethodEndTracked(final Object opaque, final Object object, final String className, final String methodName, final Object[] args, final Throwable throwable, final Object returnValue, final int matchIdx) {
    int flag = AgentFlags.flagNc;
    if (CustomActivityHelper.isInAgentThread()) {
      return;
    }
    TransactionDefinition dg = CustomActivityHelper.findDataGathererForSlot(matchIdx);
    boolean debugEnabled = logger.isDebugEnabled();
    if (!CustomActivityHelper.passesActivityFilters(dg.getActivityScope(), object, className, methodName, args, null, null)) {
      if (debugEnabled) {
        logger.debug(messages[0]);
      }

      return;
    }
    TransactionContext2 ac = AgentContext.getInstance().getTransactionContext();
    if (null == ac) {
      // A null result, or one that isExcluded matches, stops processing without logging the
      // marker.
      Object activityName = CustomActivityHelper.invokeAndResolve(dg, object, className, methodName, args, throwable, returnValue, logger);
      if (debugEnabled) {
        logger.debug(messages[5] + activityName);
      }

      if (null != activityName && !this.isExcluded(activityName)) {
        String markerName = CustomActivityHelper.resolveActivityName(object, className, methodName, args, dg.getNamingRules());
        if (debugEnabled) {
          logger.debug(messages[3] + markerName);
        }

        // A null id means no earlier exit call matched this marker, so nothing is installed and
        // only the final debug line is written.
        Long correlationId = this.cache.findCorrelationId(markerName);
        if (null != correlationId) {
          // The runtime class name decides the branch: a match is handled as a String and turned
          // into a correlation header, anything else is cast to CorrelationContext.
          if (ReflectionUtil.getClassName(activityName).equals(messages[2])) {
            String correlationMarker = CustomActivityHelper.buildCorrelationHeader(correlationId, (String)activityName);
            AgentContext.getInstance().setCorrelationHeader(correlationMarker);
            if (debugEnabled) {
              logger.debug(messages[6] + correlationMarker);
            }

            this.delegate.onMethodBeginTracked(object, className, methodName, args, matchIdx);
            // a non-zero flag continues into the context branch below
            if (flag == 0) {
              return;
            }
          }

          // The correlation id is appended to the context before the context is stored on the
          // agent context.
          CorrelationContext correlationContext = (CorrelationContext)activityName;
          CustomActivityHelper.appendComponentLink(correlationId, correlationContext);
          AgentContext.getInstance().setCorrelationContext(correlationContext);
          if (debugEnabled) {
            logger.debug(messages[6] + correlationContext);
          }

          this.delegate.onMethodBeginTracked(object, className, methodName, args, matchIdx);
          if (flag == 0) {
            return;
          }
        }

        if (debugEnabled) {
          logger.debug(messages[7] + markerName + messages[4]);
        }
      }
    }
  }

  /**
   * Strings and correlation contexts are checked by different helpers; any other type fails the
   * cast.
   */
  private boolean isExcluded(final Object activityName) {
    return activityName instanceof String ? CustomActivityHelper.matchesMarker((String)activityName, logger) : CustomActivityHelper.matchesMarkerContext((CorrelationContext)activityName, logger);
  }

  /**
   * Reuses the registry's activity processing loop id instead of holding its own.
   */
  public int getInterceptorId() {
    return FastInterceptorClassRegistryBoot.getActivityProcessingLoopInterceptorId();
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * These three flags all return true, so end events, call arguments and return values all reach
   * this interceptor.
   */
  public boolean shouldCallOnMethodEnd() {
    return true;
  }

  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }

  public boolean shouldPassReturnValueToOnMethodEnd() {
    return true;
  }

  /**
   * A one-character input is XORed with 0x17 here and then again with key 69 in decode; longer
   * inputs pass through unchanged.
   */
  private static char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x17;
    }

    return chars;
  }

  // Reverses the XOR encoding of the string constants.
  private static String decode(char[] b) {
    // The key cycles every five positions, so index 0 and index 5 both use 69, and index 7 uses 1.
    for (int index = 0; index < b.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 49;
          break;
        case 2:
          key = 1;
          break;
        case 3:
          key = 21;
          break;
        default:
          key = 23;
          break;
      }

      b[index] = (char)(b[index] ^ key);
    }

    // Interning means equal decoded strings share one instance.
    return new String(b).intern();
  }
}
