/*
 * On method end, when the invoked object's class loader is reported at level 2 and
 * AkkaMarkerInterceptor reports tracking, reads a name from the first argument by reflection. If
 * that name contains either of two table strings, it removes the last element of a call-stack list
 * reached through two fields of the invoked object and stashes the name with
 * ScalaTransactionContext. The begin callback does nothing and returns null. Reflection failures
 * are logged unless silenced.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class TransactionContinuationInterceptor extends AbstractInterceptor {
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] methodParameters,
                                       int lineNumber) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object stash, Object invokedObject, String className, String methodName,
                                   Object[] methodParameters, Throwable thrownException, Object returnValue, int lineNumber) {
        // Only level 2 combined with active tracking triggers any work; every other case returns
        // without touching the arguments.
        int level = ScalaTransactionContext.detectLevel(invokedObject.getClass().getClassLoader());
        if (level == 2 && AkkaMarkerInterceptor.isTracking()) {
            // Argument is the Event
            logger.debug(stringTable[9]);
            // The intercepted method must take at least one argument, since slot 0 is read without
            // a length check.
            popCorrelation(invokedObject, methodParameters[0]);
        }
    }

    /**
     * Returns false on every path; its effect lies in trimming the call stack and stashing the
     * name.
     */
    protected boolean popCorrelation(Object invokedObject, Object theEvent) {
        try {
            String akkaClass = (String) ReflectionUtil.invokeNoArgMethod(theEvent, stringTable[4]);
            // A name that is null or contains neither target string skips the stack change and
            // only reaches the debug log below.
            if (matchesAkkaTarget(akkaClass)) {
                Object theContext = ReflectionUtil.getFieldValue(invokedObject, stringTable[6]);
                // This value is cast to List and its last element is removed, so it must be a
                // mutable, non-empty List; on an empty list remove(-1) throws
                // IndexOutOfBoundsException, which this method does not catch.
                Object callStack = ReflectionUtil.getFieldValue(theContext, stringTable[1]);

                // Pop one off the call stack
                ((List) callStack).remove(((List) callStack).size() - 1);

                if (logger.isDebugEnabled()) {
                    logger.debug(stringTable[2] + akkaClass);
                }
                if (akkaClass != null) {
                    ScalaTransactionContext.stashPendingName(akkaClass);
                }

                // Both branches return false; the flag only decides whether a matching name also
                // gets the trailing debug message.
                if (!RuntimeFlags.controlFlag) {
                    return false;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[0] + akkaClass);
            }
        }
        catch (ReflectionException2 e) {
            // Silenced reflection errors are dropped; all others are logged, with the stack trace
            // only at debug level.
            if (!e.isSilenced()) {
                logger.error(stringTable[5] + e);
                logger.debug(stringTable[3], e);
            }
        }

        return false;
    }

    private boolean matchesAkkaTarget(String akkaClass) {
        // A plain substring check: any longer name that embeds either table string also matches.
        return akkaClass != null && (akkaClass.contains(stringTable[8]) || akkaClass.contains(stringTable[7]));
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    //////////////////////////////////////////  String Table ///////////////////////////////////////////////////////////

    private final static int interceptorId = FastInterceptorClassRegistry.Id.Akka220RemoteActorIncomingCorrelationInterceptor
            .ordinal();

    private final static String name = xorDecode(toXorChars(""));

    private final static String description = xorDecode(toXorChars(""));

    private static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));


    /**
     * Entries are read by index in onMethodEndTracked, popCorrelation and matchesAkkaTarget, so
     * they must keep their order.
     */
    private final static String[] stringTable = new String[]{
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
     * A one-character string gets an extra XOR with 0x79 first; strings of any other length pass
     * through as they are.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x79);
        }
        return chars;
    }

    /**
     * Uses the same five-position cycling XOR as xorDecode in AkkaProtocolTransactionInterceptor
     * but with its own keys, and interns the result.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
            char x;
            switch (i % 5) {
                case 0:
                    x = 15;
                    break;
                case 1:
                    x = 86;
                    break;
                case 2:
                    x = 97;
                    break;
                case 3:
                    x = 44;
                    break;
                default:
                    x = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ x);
        }

        return new String(chars).intern();
    }

}
