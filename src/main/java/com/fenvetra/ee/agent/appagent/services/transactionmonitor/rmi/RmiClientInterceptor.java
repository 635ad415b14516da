/*
 * Client-side RMI exit point that puts a correlation value into a header map of the outgoing
 * call's first argument, which it reads by reflection. The target name comes from a Method held in
 * a field of that same argument. The endpoint descriptor uses a field of the invoked object as its
 * identifier. The interceptor's name and description, its logger and its reflection keys are set
 * up in static initialisation through this class's own xorDecode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class RmiClientInterceptor extends AbstractRmiExitPoint {
    private static Logger logger;
    private static final String name;
    private static final String description;

    private static final String[] encodedStrings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    /**
     * Returning true makes the base onMethodBegin run injectCorrelation with a null context before
     * the normal interception path.
     */
    @Override
    protected boolean isEntryPointEnabled() {
        return true;
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment methodEnv, TransactionContext2 txContext) {
        // The first parameter must hold a field, named by encodedStrings[9], that holds a Map.
        Object marshalOutputStream = methodEnv.getParamValues()[0];

        try {
            Map hashHeader = (Map)ReflectionUtil.getField(marshalOutputStream, encodedStrings[9]);
            // With a transaction context, the value comes from adding a correlation entry for its
            // id, otherwise from an empty correlation header.
            String correlationId = txContext != null ? ExitCallCorrelator.addCorrelationEntry(txContext, txContext.getCorrelationId()) : ExitCallCorrelator.emptyCorrelationHeader();

            hashHeader.put(encodedStrings[8], correlationId);
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[7] + correlationId + "");
            }
        } catch (Exception e) {
            logger.error(encodedStrings[6] + methodEnv, e);
        }
    }

    @Override
    protected String resolveTargetName(MethodExecutionEnvironment methodInvocationContext) {
        String targetName;
        try {
            Method refMethod = (Method)ReflectionUtil.getField(
                methodInvocationContext.getParamValues()[0],
                encodedStrings[4]
            );
            // The name joins the declaring class's simple name and the method name with an empty
            // string between them.
            targetName = refMethod.getDeclaringClass().getSimpleName() + "" + refMethod.getName();
        } catch (ReflectionException2 e) {
            // Silent reflection failures are not logged, but both cases fall back to the fixed
            // name encodedStrings[3].
            if (!e.isSilent()) {
                logger.error(encodedStrings[5], e);
            }
            targetName = encodedStrings[3];
        }
        return targetName;
    }

    @Override
    protected ExitPointDescriptor computeExitInfo(MethodExecutionEnvironment methodInvocationContext) {
        ExitPointDescriptor exitPoint = null;
        try {
            Object ref = methodInvocationContext.getInvokedObject();
            // String.valueOf turns a null field value into the text "null" rather than failing.
            Object refAddress = ReflectionUtil.getField(ref, encodedStrings[0]);
            exitPoint = new ExitPointDescriptor(String.valueOf(refAddress), null, encodedStrings[2]);
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.error(encodedStrings[1], e);
            }
        }
        // Returns null when reflection fails, and the base cache then substitutes the default
        // descriptor.
        return exitPoint;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    static {
        description = xorDecode(toXorChars(""));
        name = xorDecode(toXorChars(""));
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * Only a one-character string is changed here, with its char XORed with 'd'.
     */
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= 'd';
        }
        return chars;
    }

    /**
     * The key cycles by index mod 5 through 110, 53, 65, 43, 100; for example, index 6 gives 6 % 5
     * = 1 and key 53.
     */
    private static String xorDecode(char[] ch) {
        for (int i = 0, len = ch.length; i < len; i++) {
            ch[i] = (char)(ch[i] ^ (switch (i % 5) {
                case 0: {
                    yield 110;
                }
                case 1: {
                    yield 53;
                }
                case 2: {
                    yield 65;
                }
                case 3: {
                    yield 43;
                }
                default: {
                    yield 100;
                }
            }));
        }
        return new String(ch).intern();
    }
}
