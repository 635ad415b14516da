/*
 * Builds and reports exit calls for Cassandra CQL statements. createState reflectively reads an
 * inner object from the intercepted target and asks it for a usability result and a member value.
 * It then builds a CQLRemotingCurrentExitCall that reads a socket address from the first argument
 * and keeps that argument as the host object; any reflection failure gives null state instead.
 * reportSnapshot registers the class as a POJO call type. For CQL exit calls it also gathers
 * statement details plus host, port and cluster name into the snapshot's property array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CqlRemotingExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLRemotingCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.RemotingDetailExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

/**
 * Exit call interceptor for Cassandra queries.
 */
public class CQLRemotingExitPointInterceptor extends CqlRemotingExitPoint {

    /////////////////////////////////////////////////////////////////////////
    // Static Variables
    /////////////////////////////////////////////////////////////////////////

    private static final int interceptorId = FastInterceptorClassRegistry.Id.DatastaxExitPointInterceptor.ordinal();
    private static final String interceptorName = decodeString(stringToChars(""));
    private static final String interceptorDescription = decodeString(stringToChars(""));
    /**
     * Indexed by fixed position. Entries 0, 1, 8 and 10 are method names used for reflection, 2, 5
     * and 9 are log messages, 3, 4 and 6 are property names, and 7 is the name registered for the
     * call type.
     */
    private static final String stringTable[] = new String[]{
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars(""))
    };

    private static final Logger log = Logger.getLogger(decodeString(stringToChars("")));

    public CQLRemotingExitPointInterceptor() {
    }

    /////////////////////////////////////////////////////////////////////////
    // Abstract method overrides
    /////////////////////////////////////////////////////////////////////////

    protected Object readFirstArgument(Object objectPoint, Object[] parameterValues) throws ReflectionException2 {
        // Null or empty arguments give null instead of an index error, so the socket address read
        // in createState gets null.
        if (null == parameterValues || parameterValues.length < 1) {
            return null;
        }
        // Calls the getter named by stringTable[0] on the first argument; its result is the input
        // for readSocketAddress.
        return ReflectionUtil.invokeGetter(parameterValues[0], stringTable[0]);
    }

    protected Object getArgumentOrNull(Object objectPoint, Object[] parameterValues) {
        if (null == parameterValues || parameterValues.length < 1) {
            return null;
        }
        return parameterValues[0];
    }

    protected Object getTargetObject(Object objectPoint, Object[] parameterValues) {
        // The intercepted object itself is the statement target that detail extraction reads from.
        return objectPoint;
    }

    protected Object isUsable(Object objectPoint) throws ReflectionException2 {
        // Returns whatever the reflected method returns, unchanged; createState passes it straight
        // into the exit call state.
        return ReflectionUtil.invokeMethod(objectPoint, stringTable[10]);
    }

    protected Object readInnerObject(Object objectPoint, Object[] parameterValues) {
        try {
            // On reflection failure this returns null instead of throwing; only unexpected
            // failures are logged.
            return ReflectionUtil.invokeMethod(objectPoint, stringTable[1]);
        } catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                log.warn(stringTable[2], e);
            }

            return null;
        }
    }

    @Override
    protected boolean shouldFinish(TransactionNode txnNode) {
        // Every node is finished at method end, whatever its state.
        return true;
    }

    @Override
    protected void reportSnapshot(TransactionNode currentCallParam, Object objectPoint, String className, String methodName,
                                  Object[] parameterValues, Throwable throwable, Object returnOrReturnedObject,
                                  SnapshotExitCall result) {
        boolean secondaryFlag = AgentFlags.secondaryFlag;

        // Registration comes before the type check, so it runs for every node type, including
        // those that return early below.
        TransactionMonitorService4.getInstance().getCallTypeRegistry().register(className, CallType.POJO, stringTable[7]);

        // Any other node type leaves the result's properties untouched.
        if (!(currentCallParam instanceof CQLRemotingCurrentExitCall)){
            return;
        }

        CQLRemotingCurrentExitCall currentCall = (CQLRemotingCurrentExitCall) currentCallParam;

        ArrayList<NameValuePair> properties = new ArrayList<NameValuePair>();

        boolean captureDisabled = BinaryRemotingBciSetup.enabled;
        if (!captureDisabled) {
            Object statementObject = getTargetObject(objectPoint, parameterValues);
            // Statement details are added to the list first, so they come before the connection
            // properties.
            RemotingDetailExtractor.populateDetail(currentCall.getStatement(), statementObject, properties, result);

            if (secondaryFlag) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
            }
        }
        // the debug message is logged when capture is disabled or the flag toggle happened
        if (captureDisabled || secondaryFlag) {
            if (log.isDebugEnabled()) {
                log.debug(stringTable[5]);
            }
        }

        // apply captured properties
        properties.add(new NameValuePair(stringTable[6], currentCall.getHost()));
        // Host (just above), port and cluster name are appended after any statement details, so
        // they always sit at the end of the array.
        properties.add(new NameValuePair(stringTable[3], currentCall.getPort()));
        properties.add(new NameValuePair(stringTable[4], currentCall.getClusterName()));

        // Replaces the result's properties with an array sized exactly to the collected list.
        result.setProperties(properties.toArray(new NameValuePair[properties.size()]));
    }

    @Override
    protected TransactionNode createState(TransactionThreadState txContext, AbstractExitCallInterceptor currentInterceptor,
                                          Object objectPoint, String className, String methodName, Object[] parameterValues,
                                          int matchRuleId) {
        Object innerObject = readInnerObject(objectPoint, parameterValues);

        try {
            // Both reflective reads are on the inner object; an exception from either one skips
            // building any state.
            Object usableResult = isUsable(innerObject);
            Object memberValue = ReflectionUtil.invokeMethod(innerObject, stringTable[8]);

            CQLRemotingCurrentExitCall state = new CQLRemotingCurrentExitCall(this, memberValue, usableResult);
            // The address comes from the stringTable[0] getter on the first argument, or null when
            // there are no arguments.
            state.readSocketAddress(readFirstArgument(objectPoint, parameterValues), true);
            // Keeps the raw first argument, or null when none was passed.
            state.setHostObject(getArgumentOrNull(objectPoint, parameterValues));

            return state;

        } catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                // Unexpected reflection failures are logged at error level and expected ones are
                // silent; either way null means no exit call is tracked.
                log.error(stringTable[9], e);
            }
            return null;
        }

    }

    @Override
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

    @Override
    protected boolean isSnapshotSupported() {
        return true;
    }

    /**
     * A single-char input is XORed with 3 before decoding; longer or empty inputs pass through
     * unchanged.
     */
    private static char[] stringToChars(String s) {
        char[] ret = s.toCharArray();
        if (ret.length == 1) {
            ret[0] = (char) (ret[0] ^ 3);
        }
        return ret;
    }

    /**
     * Decodes in place by XORing each char with one of five keys chosen by index mod 5, then
     * interns the string.
     */
    private static String decodeString(char[] chars) {
        char[] ret = chars;
        for (int n = (chars).length, i = 0; n > i; i++) {
            (ret)[i] = (char) ((ret)[i] ^ (char) (i % 5 == 0 ? 43 : i % 5 == 1 ? 91 : i % 5 == 2 ? 123 : i % 5 == 3 ? 17 : 3));
        }
        return new String(ret).intern();
    }
}
