/*
 * Base for exit-call detectors that turn an intercepted method call, held in a
 * MethodExecutionEnvironment, into a TransactionKey2 for the current transaction node. Subclasses
 * implement resolveKey, normally by passing a display name to buildKey, and supply
 * buildProperties, buildDisplayName and getExitPointType. The two generate* overrides route the
 * base class's wide hooks into those two builders. buildKey passes the environment's invocation
 * data to the inherited processExitCall, then copies the node's path, detail and exit-call info
 * into a new key. Several ExitCall methods outside this path return null or throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public abstract class AbstractExitCallDetector extends BaseExitCallDetector implements ExitCall {
    private static final Logger logger;

    /**
     * Key shared with the agent's warning tracker, so warnOnce can ask whether the backend-limit
     * warning is still due and record it under the same name.
     */
    public static final String WARNING_KEY;

    /**
     * Invocation data read by buildKey. Only the MethodExecutionEnvironment constructor sets it;
     * the other two constructors leave it null, so buildKey would fail with them once a current
     * node exists.
     */
    protected MethodExecutionEnvironment environment;

    /**
     * Decoded messages used by fixed index. Reordering the initializer changes which text each log
     * call or exception carries.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[7];
        WARNING_KEY = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        decoded[3] = decode(toChars(""));
        decoded[4] = decode(toChars(""));
        decoded[5] = decode(toChars(""));
        decoded[6] = decode(toChars(""));
        strings = decoded;
        logger = Logger.getLogger(decode(toChars("")));
    }

    public abstract TransactionKey2 resolveKey();

    public AbstractExitCallDetector() {
    }

    /**
     * Passes the context and a null second argument to the base class; environment is not set
     * here.
     */
    public AbstractExitCallDetector(AgentContext config) {
        super(config, null);
    }

    public AbstractExitCallDetector(MethodExecutionEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionNode transactionNode, Object target) {
        // Always returns null; the call is only traced.
        logger.trace(strings[6]);
        return null;
    }

    @Override
    public String[] createValueArray() {
        if (logger.isTraceEnabled()) logger.trace(strings[0]);
        return null;
    }

    @Override
    public String getRuntimeValue(ExitPointProperty exitPointProperty, TransactionNode transactionNode, Object target) {
        // Always throws; CustomExitCallDetector and StaticExitCallDetector override this to return
        // null instead.
        throw new UnsupportedOperationException(strings[2]);
    }

    protected abstract Map<String, String> buildProperties(TransactionNode transactionNode) throws Exception;

    protected abstract String buildDisplayName(Map<String, String> identifyingProperties, Map<String, String> excludedProperties);

    /**
     * Null is the "no key" result: for a null name, for no current node, and for an overflow
     * backend that is not registered. Otherwise the key mirrors the node after processExitCall has
     * run on it.
     */
    protected TransactionKey2 buildKey(String displayName) {
        if (displayName == null) return null;
        TransactionNode transactionNode = AgentContext.getInstance().getCurrentNode();
        // The node comes from the shared AgentContext, not from the environment, so a call made
        // outside any tracked transaction ends here with an error log.
        if (transactionNode == null) {
            logger.error(strings[1] + displayName);
            return null;
        }
        // This must run before the overflow check and key assembly, because both read exit-call
        // info and node fields that this call may update.
        super.processExitCall(environment.getInvokedObject(), environment.getClassName(), environment.getMethodName(), environment.getParamValues(), environment.getThrownException(), environment.getReturnValue(), transactionNode, displayName);
        // An overflow backend is used only if it is registered; in that case the node's backend is
        // switched to it before the key is built.
        if (transactionNode.getExitCallInfo() != null && transactionNode.getExitCallInfo().isOverflowBackend()) {
            if (transactionNode.getExitCallInfo().isOverflowBackendRegistered()) {
                transactionNode.setBackend(transactionNode.getExitCallInfo().getOverflowBackend());
            } else {
                return null;
            }
        }
        // The key takes path from getName2, operation from getDetail and the node's exit-call
        // info, all read after any backend switch above.
        TransactionKey2 transactionKey = new TransactionKey2();
        transactionKey.setPath(transactionNode.getName2());
        transactionKey.setOperation(transactionNode.getDetail());
        transactionKey.setExitCallInfo(transactionNode.getExitCallInfo());
        return transactionKey;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String methodClass, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, TransactionNode transactionNode, Map<String, String> identifyingProperties, Map<String, String> excludedProperties) {
        // Ignores every invocation argument and passes only the two property maps to the subclass.
        return buildDisplayName(identifyingProperties, excludedProperties);
    }

    /**
     * Values up to 55 characters pass through unchanged, and longer ones are cut to their first
     * 50. A 60-character value becomes 50 characters, while a 53-character value stays as it is.
     */
    public static String truncate(String value) {
        return value != null && value.length() > 55 ? value.substring(0, 50) : value;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String methodClass, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, TransactionNode transactionNode) throws Exception {
        // Only the node reaches the subclass; the other invocation arguments are dropped.
        return buildProperties(transactionNode);
    }

    @Override
    public void handleExitCall(Object invokedObject, String methodClass, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, TransactionSnapshotContext transactionContext, TransactionNode transactionNode) {
        // Always throws, so callers must use resolveKey and buildKey rather than this entry point.
        throw new RuntimeException(strings[3]);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Whether the message is logged again on later calls depends on the tracker's shouldWarn for
     * WARNING_KEY. The message embeds the agent's current backend limit between two fixed texts.
     */
    public static void warnOnce() {
        if (AgentContext.getInstance().getServices().getWarningTracker().shouldWarn(WARNING_KEY)) {
            String warningMsg = strings[5] + AgentContext.getInstance().getBackendLimit() + strings[4];
            AgentContext.getInstance().getServices().getWarningTracker().recordWarning(WARNING_KEY, warningMsg, null);
            logger.warn(warningMsg);
        }
    }

    // Turns the encoded constant into chars; a single char gets an extra mask
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x54;
        }
        return chars;
    }

    // Decodes the encoded string constants with a repeating five-value XOR key
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
