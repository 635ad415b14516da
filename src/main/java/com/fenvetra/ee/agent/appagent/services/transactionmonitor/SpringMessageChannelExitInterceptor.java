/*
 * Tracks sends on a message channel as custom exit calls and carries a correlation value in the
 * outgoing message. createState decides whether a call gets a TransactionNode. reportEntry builds
 * the correlation value and writes it into the message's headers map through reflection. Exit
 * reporting is off, the exit-call handler is a shared no-op, and snapshots reuse the node's
 * display name. Method and field names used in reflection, the header key and the log text all
 * come from a static string table built when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.NoOpExitCallFactory;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringMessageChannelExitInterceptor extends AbstractExitCallInterceptor {
    private static final Logger log = Logger.getLogger(SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars("")));

    private static final String[] strings7 = new String[]{SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars("")),
            SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars("")),
            SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars("")),
            SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars("")),
            SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars("")),
            SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars("")),
            SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars("")),
            SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars(""))};

    private static final String name = SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars(""));

    private static final String description = SpringMessageChannelExitInterceptor.decodeString(SpringMessageChannelExitInterceptor.stringToChars(""));

    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationMessageChannelExitInterceptor.ordinal();

    @SuppressWarnings({"unchecked"})
    @Override
    protected TransactionNode createState(
            TransactionThreadState context,
            AbstractExitCallInterceptor interceptor,
            Object invokedObject,
            String className,
            String methodName,
            Object[] params,
            int invocationId) {
        // The call is excluded when the invoked class name contains a marker string from the
        // table, or when it is not assignable to the interface that AppServerClassResolver
        // resolves. If the resolver returns null, only the class-name check applies. Returning
        // null creates no TransactionNode for the call.
        boolean camelContext = invokedObject.getClass().getName().contains(strings7[7]);
        Class<?> invokedInterface = AppServerClassResolver.resolveClass(invokedObject, log);
        if (camelContext || (invokedInterface != null && !invokedInterface.isAssignableFrom(invokedObject.getClass()))) {
            return null;
        } else {
            return new TransactionNode(interceptor);
        }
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
    protected boolean isSnapshotSupported() {
        return true;
    }

    @Override
    protected boolean shouldFinish(TransactionNode transactionNode) {
        return true;
    }

    @Override
    protected ExitCallResult createExitCallHandler(
            Object invokedObject,
            String className,
            String methodName,
            Object[] params,
            Throwable throwable,
            Object returnVal,
            TransactionSnapshotContext context,
            TransactionNode state) {
        // Returns the shared NoOpExitCallFactory instance for every call and ignores all of its
        // arguments.
        return NoOpExitCallFactory.getInstance();
    }

    @Override
    protected boolean shouldReportEntry(int invocationId) {
        return true;
    }

    @Override
    protected boolean shouldReportExit(int invocationId) {
        // Only entry is reported, so nothing is sent from this interceptor at method exit.
        return false;
    }

    @Override
    protected void reportEntry(
            Object invokedObject,
            String className,
            String methodName,
            Object[] params,
            Throwable throwable,
            Object returnVal,
            TransactionContext currentTrackerData,
            int invocationId) {
        String uniqueId = null;
        try {
            // With a tracker, the value is built from the context and its current exit node, and a
            // suffix from the table is appended. Without a tracker, the empty correlation header
            // is used unchanged.
            if (null != currentTrackerData) {
                uniqueId = ExitCallCorrelator.correlationHeader(currentTrackerData, currentTrackerData.getCurrentExitNode());
                uniqueId += strings7[2];
            } else {
                uniqueId = ExitCallCorrelator.emptyCorrelationHeader();
            }
            // Puts the correlation key into the outgoing message's headers via reflection
            Object message = params[0];
            // Only the first argument is treated as the message. A null message, null headers
            // object or null map skips the write. If params is empty, the resulting exception is
            // caught below.
            if (null != message) {
                Object headers = ReflectionUtil.invokeNoArgMethod(message, strings7[6]);
                if (null != headers) {
                    // Reads a field of the headers object directly rather than through a method.
                    // It then invokes a two-argument method on that field's value, using argTypes
                    // and passing a fixed key plus the correlation value.
                    Object map = ReflectionUtil.getFieldValue(headers, strings7[3]);
                    if (null != map) {
                        ReflectionUtil.invokeMethod(map, strings7[5], argTypes, new Object[]{strings7[0], uniqueId});
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug(strings7[4] + uniqueId);
            }
        } catch (Throwable e) {
            log.error(strings7[1] + uniqueId + "", e);
        }
    }

    /**
     * Parameter types for the reflective call in reportEntry, meaning (Object, Object). This
     * static field is set during class initialization, before any instance method can run.
     */
    private static final Class[] argTypes = new Class[]{Object.class, Object.class};

    @Override
    protected void reportSnapshot(TransactionNode itemState, Object invokedObject, String className, String methodName, Object[] params, Throwable throwable, Object returnVal, SnapshotExitCall exitCall) {
        // Both the detail string and the exit point name take the node's display name.
        TransactionNode state = itemState;
        exitCall.setDetailString(state.getDisplayName());
        exitCall.setExitPointName(state.getDisplayName());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    private static char[] stringToChars(String name) {
        char[] nameChars = name.toCharArray();
        if (nameChars.length == 1) {
            // The extra XOR is applied only to single-character input before decodeString runs.
            nameChars[0] = (char) (nameChars[0] ^ 0x22);
        }
        return nameChars;
    }

    // XOR-decodes an obfuscated string with a five-key cycle
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5 != 0) ? (i % 5 != 1) ? (i % 5 != 2) ? (i % 5 != 3) ? 34 : 29 : 52 : 31 : 42));
        }
        String str = new String(chars);
        return str.intern();
    }
}
