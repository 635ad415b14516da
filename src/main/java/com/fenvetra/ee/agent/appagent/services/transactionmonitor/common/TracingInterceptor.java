/*
 * Logs what happens around each intercepted method and can describe the classes that match given
 * patterns. Begin logs a start marker, the current thread, a description of the call, the
 * transaction context if one exists, and a thread dump of the current thread. End logs the
 * milliseconds since the begin time held in the instance field, then a description of the return
 * value, throwable and state. The three should* overrides have the engine pass parameters to
 * begin, call end, and pass the return value to end. Message texts and the logger are set up once
 * in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Set;

public class TracingInterceptor extends AbstractInterceptor
{
    private static Logger logger;
    /**
     * Shared by every call on this instance: each begin overwrites it and end subtracts it, so
     * elapsed time counts from the latest begin on this object.
     */
    long startTime = AgentIdentity.currentTimeMillis();

    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.getTracingInterceptorId();
    }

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

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int interceptorId)
    {
        final TransactionContext transactionContext;
        // May be null when no transaction is active, so it is null-checked before use below.
        transactionContext = TransactionMonitorService4.getInstance().getTransactionContext();
        startTime = AgentIdentity.currentTimeMillis();
        logger.info(STRINGS[0]);


        logger.info(STRINGS[3] + Thread.currentThread() + STRINGS[2]);
        logger.info(STRINGS[3] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues) + STRINGS[2]);

        if (transactionContext != null) {
            logger.info(STRINGS[4] + transactionContext + STRINGS[1]);
        }

        logger.info("\t" + ThreadUtils.getThreadDump(Thread.currentThread()));

        logger.info(STRINGS[5]);
        return true;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnedValue, String className, String methodName, Object[] paramValues, Throwable throwable, Object state, int interceptorId)
    {

        logger.info(STRINGS[11]);
        // For example, a begin at 1000 ms and an end at 1250 ms log 250.
        logger.info(STRINGS[10] + (AgentIdentity.currentTimeMillis() - startTime));
        logger.info(STRINGS[3] + MethodExecutionEnvironment.toString(returnedValue, className, methodName, paramValues, throwable, state) + STRINGS[2]);
        logger.info(STRINGS[12]);
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * For each pattern, asks the context for matching classes and logs a reflective description of
     * each one.
     */
    public static void inspectMatchingClasses(InstrumentationContext ctx, List<String> someClasses)
    {
        // Read once before the loop. When it is nonzero, only the first class of the first pattern
        // is described, and the loop stops after that pattern. For example, with patterns a and b
        // where a matches three classes, one class is logged, then the break message for a, and b
        // is never looked up.
        int breakFlag = ControlFlags.loopBreakFlag;
        for (String s : someClasses) {
            s = s.trim().replace("","");
            Set<Class> clz = ctx.getMatchingClasses(s);
            if (clz != null) {
                logger.info(STRINGS[9] + clz.size() + STRINGS[8] + s + "");
                for (Class c : clz) {
                    StringBuilder sb = new StringBuilder();
                    // A failure while describing one class is logged with its pattern, and
                    // whatever the builder already holds is still logged on the next line.
                    try {
                        ReflectionUtil.describeClass(c, sb);
                    } catch (Throwable th) {
                        logger.error(STRINGS[6] + s + "", th);
                    }
                    logger.info(sb.toString());

                    if (breakFlag != 0) break;
                }
                if (breakFlag != 0) {
                    logger.info(STRINGS[7] + s + "");
                }
            } else {
                logger.info(STRINGS[7] + s + "");
            }

            if (breakFlag != 0) break;
        }
    }

  private static final String[] STRINGS;

  /**
   * XORs each char in place with a key that cycles on the index mod 5, then interns the result.
   */
  private static String decode(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
      chars[i] ^= ((i % 5) == 0) ? 81 :
          ((i % 5) == 1) ? 5 :
          ((i % 5) == 2) ? 49 :
          ((i % 5) == 3) ? 58 : 123;
    }

    return new String(chars).intern();
  }

  private static char[] decodeChars(String in) {
    char[] chars = in.toCharArray();

    // A one-character input gets an extra XOR before the cycling pass in decode.
    if (chars.length == 1) {
      chars[0] ^= 123;
    }

    return chars;
  }

  private static final String DESCRIPTION = decode(decodeChars(""));
    private static final String NAME = decode(decodeChars(""));

  static {
    // Runs during class initialization, so the table and the logger exist before any instance
    // method reads them. Each entry is looked up by its fixed index.
    STRINGS = new String[] {
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
    };

    logger = Logger.getLogger(decode(decodeChars("")));
  }


  }
