/*
 * Finds the host and port of the remote RMI endpoint by walking a chain of reflective calls and
 * field reads from the intercepted call. This class never writes correlation data, because
 * isEntryPointEnabled returns false and injectCorrelation throws. computeExitInfo starts from the
 * default descriptor and replaces it only when resolveSocketAddress yields an address. The method
 * and field names used in the chain are static strings set in the static block, and every step
 * throws ReflectionException2 when a member cannot be reached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

public class RmiRemoteAddressResolver extends AbstractRmiExitPoint {

    static Logger logger;
    private static final String name;
    private static final String description;

    /**
     * These names are assigned in the static block through xorDecode and drive the reflective
     * chain in resolveSocketAddress and its helpers.
     */
    private static final String resolveMethodName;
    private static final String remoteParamFieldName;
    private static final String remoteFieldName;
    private static final String unusedKey;
    private static final String declaringFieldName;
    private static final String innerFieldName;
    private static final String addressFieldName;
    private static final String unknownTargetName;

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

    @Override
    protected boolean isEntryPointEnabled() {
        // Returning false makes the base onMethodBegin skip the injection branch and go straight
        // to the base interceptor.
        return false;
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment methodEnv, TransactionContext2 txContext) {
        throw new UnsupportedOperationException(encodedStrings[9]);
    }

    @Override
    protected String resolveTargetName(MethodExecutionEnvironment methodInvocationContext) {
        String targetName;

        try {
            Method refMethod = (Method)ReflectionUtil.getField(
                    methodInvocationContext.getParamValues()[0],
                    declaringFieldName
            );
            // The name joins the declaring class's simple name and the method name with an empty
            // string, as in the client interceptor.
            targetName = refMethod.getDeclaringClass().getSimpleName() + "" + refMethod.getName();
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.error(encodedStrings[0], e);
            }

            // unknownTargetName is used after any reflection failure, whether or not the failure
            // was logged.
            targetName = unknownTargetName;
        }
        return targetName;
    }

    @Override
    protected ExitPointDescriptor computeExitInfo(MethodExecutionEnvironment methodInvocationContext) {
        logger.debug(encodedStrings[5]);
        // Starting from the default means every failure path still returns a non-null descriptor.
        ExitPointDescriptor exitPoint = ExitPointDescriptor.defaultInstance;

        try {
            InetSocketAddress address = resolveSocketAddress(methodInvocationContext);
            if (address != null) {

                // The host comes from getHostName and the port is stored as text, so port 1099
                // becomes "1099".
                exitPoint = new ExitPointDescriptor(
                        address.getHostName(),
                        String.valueOf(address.getPort()),
                        encodedStrings[6]
                );
                logger.debug(encodedStrings[8]);
                // When flagUe is 0, a found address returns here. Otherwise the code logs
                // encodedStrings[7] and returns the same descriptor below.
                if (RuntimeFlags.flagUe == 0) {
                    return exitPoint;
                }
            }
            logger.debug(encodedStrings[7]);
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.error("", e);
            }
        } catch (ClassCastException e) {
            logger.error(e);
        }
        return exitPoint;
    }

    /**
     * Walks the chain in a fixed order. It calls resolveMethodName on the invoked object, passing
     * a field of parameter 1, then calls a no-arg method on the result and reads innerFieldName
     * from that. It then calls the same no-arg method again and reads the addressFieldName field
     * as an InetSocketAddress.
     */
    private InetSocketAddress resolveSocketAddress(
            MethodExecutionEnvironment methodInvocationContext
    ) throws ReflectionException2 {
        // Read once so each class-name log line costs only a boolean test when debug is off.
        boolean debugEnabled = logger.isDebugEnabled();
        Object remoteObject = lookupRemoteObject(methodInvocationContext);
        if (debugEnabled) {
            logger.debug(encodedStrings[2] + remoteObject.getClass().getName());
        }

        Object refRemoteRef = invokeNoArgMethod(remoteObject);
        if (debugEnabled) {
            logger.debug(encodedStrings[4] + refRemoteRef.getClass().getName());
        }

        Object refLiveRef = getFieldValue(refRemoteRef);
        if (debugEnabled) {
            logger.debug(encodedStrings[1] + refLiveRef.getClass().getName());
        }

        Object refUseTable = invokeNoArgMethod(refLiveRef);
        if (debugEnabled) {
            logger.debug(encodedStrings[3] + refUseTable.getClass().getName());
        }

        InetSocketAddress address = (InetSocketAddress)ReflectionUtil.getField(
                refUseTable,
                addressFieldName
        );
        return address;
    }

    /**
     * Both no-arg steps call the method named remoteFieldName, each on a different object, and
     * that method is looked up on the target's runtime class.
     */
    private Object invokeNoArgMethod(Object target) throws ReflectionException2 {
        return ReflectionUtil.invokeMethod(
                target.getClass(),
                target,
                remoteFieldName,
                ReflectConstants.EMPTY_TYPES,
                ReflectConstants.EMPTY_ARGS
        );
    }

    private Object getFieldValue(Object target) throws ReflectionException2 {
        return ReflectionUtil.readField(target, innerFieldName);
    }

    private Object lookupRemoteObject(MethodExecutionEnvironment methodInvocationContext) throws ReflectionException2 {
        Object refRemoteParam = getRemoteParam(methodInvocationContext);
        // The parameter type is the argument's exact runtime class, so the lookup matches only a
        // method declared with that class as its parameter.
        Object remoteObject = ReflectionUtil.invokeMethod(
                methodInvocationContext.getInvokedObject().getClass(),
                methodInvocationContext.getInvokedObject(),
                resolveMethodName,
                new Class[] { refRemoteParam.getClass() },
                new Object[] { refRemoteParam }
        );
        return remoteObject;
    }

    private Object getRemoteParam(MethodExecutionEnvironment methodInvocationContext) throws ReflectionException2 {
        return ReflectionUtil.getField(
                methodInvocationContext.getParamValues()[1],
                remoteParamFieldName
        );
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    static {
        resolveMethodName = xorDecode(toXorChars(""));
        remoteParamFieldName = xorDecode(toXorChars(""));
        remoteFieldName = xorDecode(toXorChars(""));
        unusedKey = xorDecode(toXorChars(""));
        declaringFieldName = xorDecode(toXorChars(""));
        innerFieldName = xorDecode(toXorChars(""));
        addressFieldName = xorDecode(toXorChars(""));
        unknownTargetName = xorDecode(toXorChars(""));
        description = xorDecode(toXorChars(""));
        name = xorDecode(toXorChars(""));
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * Only a one-character string is changed here, with its char XORed with '('.
     */
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= '(';
        }
        return chars;
    }

    /**
     * The key cycles by index mod 5 through 17, 97, 24, 53, 40; for example, index 9 gives 9 % 5 =
     * 4 and key 40.
     */
    private static String xorDecode(char[] ch) {
        for (int i = 0, len = ch.length; i < len; i++) {
            ch[i] = (char)(ch[i] ^ (switch (i % 5) {
                case 0: {
                    yield 17;
                }
                case 1: {
                    yield 97;
                }
                case 2: {
                    yield 24;
                }
                case 3: {
                    yield 53;
                }
                default: {
                    yield 40;
                }
            }));
        }
        return new String(ch).intern();
    }
}
