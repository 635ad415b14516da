/*
 * Web-service exit call that, at method begin, writes a resolved call name into service metadata
 * reached by reflection from the invoked object. onMethodBegin walks from the target to dispatch
 * info, then service info, then call info, logging and stopping at the first missing required
 * link. It then stores the name from ExitCallNaming on the service info and, when present, on the
 * call info. createExitCallData builds no exit-call data when duplicate checking is on and the
 * stub already carries a name or a nested object. Reflective method and field names, log texts and
 * the logger category are fixed once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceNameExitCall extends WebServiceExitCall {
    private static final String name;
    private static final String description;
    private static final Logger log;
    private static final String[] strings;

    static {
        // Fills strings with eleven entries, indexes 0 to 10, used as method names, field names
        // and log texts throughout the class.
        int strCount = 11;
        String[] temp = new String[strCount];
        int i = 0;

        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        strings = temp;

        name = decodeString(toXorChars(""));
        description = decodeString(toXorChars(""));
        log = Logger.getLogger(decodeString(toXorChars("")));
    }

    /**
     * Looked up once per instance, when the instance is created.
     */
    private final AgentContext agentContext = TransactionMonitorService4.getAgentContext();
    private final ExitCallNaming exitCallNaming = new ExitCallNaming();
    /**
     * Static initializers run in text order, so the static block has already filled strings when
     * invokeArgs reads strings[8].
     */
    private static final String[] lookupArgs = new String[]{decodeString(toXorChars(""))};
    private static final String[] invokeArgs = new String[]{strings[8]};

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment params) {
        // Base processing runs first; currentContext is read only after it returns.
        super.onMethodBegin(params);
        Object target = params.getInvokedObject();
        TransactionContext ctx = (TransactionContext) currentContext;
        // Without a transaction or a current exit node there is nothing to name, so only a debug
        // line is logged.
        if ((ctx == null) || (ctx.getCurrentExitNode() == null)) {
            log.debug(strings[10]);
            return;
        }
        // Checked after the context, so a call outside a transaction with no target logs at debug
        // level, not as a warning.
        if (target == null) {
            log.warn(strings[3]);
            return;
        }
        try {
            // First hop: a method on the target, called through ReflectionUtil.invoke with flag
            // true; a null result ends the hook with a warning.
            Object dispInfo = ReflectionUtil.invoke(target, strings[1], true);
            if (dispInfo == null) {
                log.warn(strings[7]);
                return;
            }
            // Second hop: a one-String-argument method on the dispatch info, called with
            // lookupArgs.
            Object serviceInfo = ReflectionUtil.invokeWithArgs(dispInfo, strings[2],
                    ReflectConstants.STRING_PARAM_TYPES, lookupArgs);
            if (serviceInfo == null) {
                log.warn(strings[5]);
                return;
            }
            // A missing call info is not fatal: the name can still be written to the service info.
            Object callInfo = ReflectiveServiceInfo.readField(serviceInfo, strings[8]);
            if (callInfo == null) {
                log.debug(strings[6]);
            }
            String callName = exitCallNaming.resolveName(ctx);
            // A null or empty name writes nothing, leaving the existing field values in place.
            if (StringUtils.isNotEmpty(callName)) {
                ReflectiveServiceInfo.writeField(serviceInfo, strings[9], callName);
                if (callInfo != null) {
                    ReflectiveServiceInfo.writeField(callInfo, strings[9], callName);
                }
            }
            // This method runs whenever call info exists, whether or not a name was written, and
            // takes strings[8] as its argument.
            if (callInfo != null) {
                ReflectionUtil.invokeWithArgs(serviceInfo, strings[4],
                        ReflectConstants.STRING_PARAM_TYPES, invokeArgs);
            }
        } catch (ReflectionException2 re) {
            if (!re.isSuppressed())
                log.warn(strings[0], re);
        }
    }

    @Override
    protected ExitCallContext createCallInfo(MethodExecutionEnvironment params) {
        Object target = params.getInvokedObject();
        if (target == null) {
            return null;
        }
        // The target is wrapped for reflective reads of its service name.
        return new ReflectiveServiceName(target);
    }

    @Override
    protected ExitCall buildExitCall(MethodExecutionEnvironment invocationData, ExitCallContext info) {
        return new WebServiceDispatchInterceptor(invocationData, info);
    }

    @Override
    protected TransactionNode createExitCallData(MethodExecutionEnvironment data) {
        // With duplicate checking on, a stub whose nested name is non-empty or whose nested object
        // is present yields null, so no second exit-call data is built for it; a null stub still
        // goes to the base method.
        if (agentContext.isDuplicateCheckEnabled()) {
            Object stub = data.getInvokedObject();
            if (stub != null) {
                String currentName = ReflectionValueUtil.readNestedString(stub);
                Object dispInfo = ReflectionValueUtil.readNestedObject(stub);
                if ((StringUtils.isNotEmpty(currentName)) || (dispInfo != null))
                    return null;
            }
        }
        return super.createExitCallData(data);
    }

    /**
     * An input of exactly one char gets an extra XOR with 11 before decodeString; inputs of other
     * lengths are unchanged.
     */
    private static char[] toXorChars(String input) {
        char[] maskedString = input.toCharArray();
        if (maskedString.length == 1) {
            maskedString[0] = (char) (maskedString[0] ^ 11);
        }
        return maskedString;
    }

    /**
     * XORs each char in place with a five-position cycling key and interns the result.
     */
    private static String decodeString(char[] encodedChars) {
        int len = encodedChars.length;
        for (int i = 0; i < len; i++) {
            encodedChars[i] = (char) (encodedChars[i] ^ mask(i));
        }

        return new String(encodedChars).intern();
    }

    /**
     * Key by i % 5: 111, 89, 35, 25, then 11 for remainder 4; for example position 6 uses 89.
     */
    private static int mask(int i) {
        switch (i % 5) {
            case 0:
                return 111;
            case 1:
                return 89;
            case 2:
                return 35;
            case 3:
                return 25;
        }

        return 11;
    }
}
