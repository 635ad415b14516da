package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CustomExitCallTracker;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class ExitCallHandler extends AgentDisabledCheck {

    private static final Logger logger;

    private final MethodExecutionEnvironment environment =
            new MethodExecutionEnvironment(new Object(), ExitCallHandler.entryClassName, ExitCallHandler.entryMethodName, new Object[0]);

    public static final String entryClassName;

    public static final String entryMethodName;

    private static final String inputKey;

    public static final String defaultName;

    private ThreadLocalStore<CustomExitCallTracker> activeCall = new ThreadLocalStore<CustomExitCallTracker>();

    /**
     * @param input the input string to include in the transaction-trace
     * @param exitTypeDescriptionShort The short description to use
     * @param tagAsSlow A flag indicating if the transaction-trace should be tagged as slow
     * @return The correlation header (for metadata) or NULL for any error
     */
    public String beginExitCall(final String input, final String exitTypeDescriptionShort, final boolean tagAsSlow) {
        if (StringUtils.isEmpty(input)) {
            throw new IllegalArgumentException(decodedStrings[6] + input + decodedStrings[5]);
        }
        String exitCallName = exitTypeDescriptionShort;
        if (StringUtils.isEmpty(exitCallName)) {
            exitCallName = defaultName;
        }

        // A map containing a single entry
        Map<String, String> inputMap = new HashMap<String, String>(1);
        inputMap.put(inputKey, input);
        return startExitCall(inputMap, exitCallName, tagAsSlow);
    }

    /**
     * @param inputMap The inputs
     * @param exitTypeDescriptionShort The short description to use
     * @param tagAsSlow A flag indicating if the transaction-trace should be tagged as slow
     * @return The correlation header (for metadata) or NULL for any error
     */
    public String beginExitCall(Map<String, String> inputMap, String exitTypeDescriptionShort, boolean tagAsSlow) {
        if (inputMap == null || inputMap.size() == 0) {
            throw new IllegalArgumentException(decodedStrings[7] + inputMap + decodedStrings[5]);
        }
        return startExitCall(inputMap, exitTypeDescriptionShort, tagAsSlow);
    }

    /**
     * @param input the inputs to include in the transaction-trace
     * @param exitTypeDescriptionShort The short description to use
     * @param tagAsSlow A flag indicating if the transaction-trace should be tagged as slow
     * @return The correlation header (for metadata) or NULL for any error
     */
    private String startExitCall(final Map<String, String> input, final String exitTypeDescriptionShort, final boolean tagAsSlow) {
        if (isAgentDisabled()) {
            return null;
        }
        TransactionContext context = currentTransaction();
        if (context == null) {
            // Ignore
            return null;
        }

        final CustomExitCallTracker existingCall = activeCall.get();
        if (existingCall != null) {
            logger.info(decodedStrings[1] + existingCall + decodedStrings[3]);
            return null;
        }

        CustomExitCallTracker exitCall = new CustomExitCallTracker(
                                         environment,
                                         input,
                                         exitTypeDescriptionShort,
                                         tagAsSlow );
        activeCall.set(exitCall);

        try {
            return exitCall.getCorrelationHeader();
        }
        catch (Throwable e) {
            logger.error(decodedStrings[4] + context
                       + decodedStrings[2] + exitCall + "", e);
            return null;
        }
    }

    /**
     * @param x whether an error occurred
     * @param errorMessage An error message to record in the transaction-trace
     */
    public void endExitCall(boolean x, String errorMessage) {
        if (isAgentDisabled()) {
            return;
        }
        AgentContext agentContext = AgentContext.getInstance();
        TransactionContext context = agentContext.getCurrentTransaction();
        if (context == null) {
            // ignore
            return;
        }

        CustomExitCallTracker existingCall = activeCall.get();
        if (existingCall == null) {
            logger.info(decodedStrings[8]);
            return;
        }

        try {
            existingCall.setError(x, errorMessage);
        }
        catch (Throwable e) {
            logger.error(decodedStrings[4] + context
                       + decodedStrings[2] + existingCall + "", e);
        }
        finally {
            activeCall.remove();
        }
    }

    private TransactionContext currentTransaction() {
        AgentContext agentContext = AgentContext.getInstance();
        TransactionContext context = agentContext.getCurrentTransaction();
        if (context == null) {
            logger.debug(decodedStrings[0]);
            return null;
        }
        return context;
    }

    private static final String[] decodedStrings;

    private static char[] toXorchars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'A';
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] strings = new String[9];
        entryClassName = decode(toXorchars(""));
        entryMethodName = decode(toXorchars(""));
        inputKey = decode(toXorchars(""));
        defaultName = decode(toXorchars(""));
        strings[0] = decode(toXorchars(""));
        strings[1] = decode(toXorchars(""));
        strings[2] = decode(toXorchars(""));
        strings[3] = decode(toXorchars(""));
        strings[4] = decode(toXorchars(""));
        strings[5] = decode(toXorchars(""));
        strings[6] = decode(toXorchars(""));
        strings[7] = decode(toXorchars(""));
        strings[8] = decode(toXorchars(""));
        decodedStrings = strings;
        logger = Logger.getLogger(decode(toXorchars("")));
    }

}
