/*
 * Builds the identity and name of a custom exit call from values gathered out of the intercepted
 * method's target, arguments and return value, driven by the exit point definition held on the
 * call info. handleExitCall first resolves one name string, stores it on the CustomExitCallInfo,
 * then hands off to the base detector's processExitCall. The identifying-property, extra-property
 * and display-name methods override the base detector's hooks and cast every TransactionNode to
 * CustomExitCallInfo. A single instance is created in the static initializer and returned by
 * getInstance. The value-array, cache-key and runtime-value methods only log at trace level and
 * return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.NameFormatter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomExitCall extends BaseExitCallDetector {
    private static final Logger logger;
    public static final String customNameKey;
    public static final String unusedKey;
    private static final String fallbackValue;
    /**
     * Set once in the static initializer, after the strings and logger that the instance's methods
     * use.
     */
    private static ExitCallResult instance;
    private static final String[] strings;

    private CustomExitCall() {
    }

    /**
     * Returns the one instance built at class load; the private constructor means no other can be
     * created.
     */
    public static ExitCallResult getInstance() {
        return instance;
    }

    @Override
    public String getRuntimeValue(ExitPointProperty property, TransactionNode exitCallInfo, Object stackElement) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[5]);
        }
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> resolveExtraProperties(Object invokedObject, String className, String methodName, Object[] parameters, Throwable thrown, Object returnValue, TransactionNode exitCallInfo) throws Exception {
        HashMap<String, String> extraProperties = new HashMap<String, String>();
        extraProperties.put(strings[3], ((CustomExitCallInfo) exitCallInfo).getExitCallDetail());
        return extraProperties;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] parameters, Throwable thrown, Object returnValue, TransactionNode exitCallInfo) throws Exception {
        // When AgentFlags.controlFlag is non-zero, only the first identifier config is processed.
        boolean controlFlag = AgentFlags.controlFlag != 0;
        CustomExitCallInfo customExitCallInfo = (CustomExitCallInfo)exitCallInfo;
        // A LinkedHashMap keeps identifiers in config order; a duplicate config name overwrites
        // the earlier value but keeps its first position.
        HashMap<String, String> identifyingProperties = new LinkedHashMap<String, String>();
        if (customExitCallInfo.getExitPointDefinition().getExitPointIdentifiers() != null) {
            MethodInvocationDataGathererConfig[] identifierConfigs = customExitCallInfo.getExitPointDefinition().getExitPointIdentifiers();
            int count = identifierConfigs.length;
            for (int index = 0; index < count; ++index) {
                MethodInvocationDataGathererConfig identifierConfig = identifierConfigs[index];
                String value = null;
                Exception exception = null;
                // A failing extractor is caught here rather than aborting identification; the
                // exception is kept only for the debug log.
                try {
                    value = MethodDataExtractor.gatherString(invokedObject, className, methodName, parameters, returnValue, identifierConfig);
                }
                catch (Exception gatherException) {
                    exception = gatherException;
                }
                // A null result, whether from an exception or from the extractor itself, is
                // replaced by fallbackValue so the identifier still gets an entry.
                if (value == null) {
                    if (logger.isDebugEnabled()) {
                        StringBuilder stringBuilder = new StringBuilder(strings[1]);
                        stringBuilder.append(strings[2]);
                        stringBuilder.append(strings[0]);
                        stringBuilder.append(identifierConfig);
                        logger.debug(stringBuilder.toString(), exception);
                    }
                    value = fallbackValue;
                }
                // The value passes through truncate with a limit of 50 and is stored only if the
                // result is not null.
                if ((value = com.fenvetra.ee.util.string.StringUtils.truncate(value, 50)) != null) {
                    identifyingProperties.put(identifierConfig.getName(), value);
                }
                if (controlFlag) {
                    break;
                }
            }
        }
        // The definition name, with special characters replaced by '_', is added when the
        // definition asks for it or when no identifier produced an entry, for example when there
        // are no identifier configs; a null name adds nothing and leaves the used-as-identifier
        // flag unset.
        if ((customExitCallInfo.getExitPointDefinition().isUseCustomExitNameAsIdentifier() || identifyingProperties.isEmpty()) && customExitCallInfo.getExitPointDefinition().getName() != null) {
            identifyingProperties.put(customNameKey, com.fenvetra.ee.util.string.StringUtils.replaceSpecialChars(customExitCallInfo.getExitPointDefinition().getName(), '_'));
            customExitCallInfo.setCustomNameUsedAsIdentifier(true);
        }
        return identifyingProperties;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] parameters, Throwable thrown, Object returnValue, TransactionNode exitCallInfo, Map<String, String> identifiers, Map<String, String> identifiersVisitedByAgent) {
        // Delegates to NameFormatter with the identifiers built above and the call info, which may
        // carry the custom-name flag set there.
        return NameFormatter.formatName(identifiers, (CustomExitCallInfo)exitCallInfo);
    }

    @Override
    public String[] createValueArray() {
        // Not used for custom exit calls: logs at trace level and returns null.
        if (logger.isTraceEnabled()) {
            logger.trace(strings[5]);
        }
        return null;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionNode exitCallInfo, Object eventSource) {
        // Not used for custom exit calls: logs at trace level and returns null.
        if (logger.isTraceEnabled()) {
            logger.trace(strings[5]);
        }
        return null;
    }

    @Override
    public void handleExitCall(Object invokedObject, String className, String methodName, Object[] parameters, Throwable thrown, Object returnValue, TransactionSnapshotContext invocationContext, TransactionNode exitCallInfo) {
        // The name is stored on the call info before processExitCall runs. Any exception from
        // resolving or processing is logged at warn level and not rethrown, so it never reaches
        // the intercepted call; if resolving fails, processExitCall is skipped.
        try {
            String exitCallName = this.resolveProperties(invokedObject, className, methodName, parameters, thrown, returnValue, exitCallInfo);
            ((CustomExitCallInfo)exitCallInfo).setExitCallName(exitCallName);
            super.processExitCall(invokedObject, className, methodName, parameters, thrown, returnValue, exitCallInfo, exitCallName);
        }
        catch (Exception exception) {
            logger.warn(strings[4], exception);
        }
    }

    /**
     * Unlike generateIdentifyingProperties, extraction exceptions are not caught here but
     * propagate to handleExitCall. When no config yields a non-empty value, the definition name is
     * returned, which may be null.
     */
    protected String resolveProperties(Object invokedObject, String className, String methodName, Object[] parameters, Throwable thrown, Object returnValue, TransactionNode exitCallInfo) throws Exception {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        CustomExitCallInfo customExitCallInfo = (CustomExitCallInfo)exitCallInfo;
        MethodInvocationDataGathererConfig[] identifierConfigs = customExitCallInfo.getExitPointDefinition().getExitPointIdentifiers();
        if (identifierConfigs != null && identifierConfigs.length > 0) {
            String value;
            // With one config a non-empty value is used as is; an empty one falls back to the
            // definition name unless controlFlag is set, in which case the loop below gathers the
            // same config a second time.
            if (identifierConfigs.length == 1) {
                value = MethodDataExtractor.gatherString(invokedObject, className, methodName, parameters, returnValue, identifierConfigs[0]);
                if (com.fenvetra.ee.util.string.StringUtils.isNotEmpty(value)) {
                    return value;
                }
                if (!controlFlag) {
                    return customExitCallInfo.getExitPointDefinition().getName();
                }
            }
            StringBuilder stringBuilder = new StringBuilder();
            MethodInvocationDataGathererConfig[] configs = identifierConfigs;
            int count = configs.length;
            int index = 0;
            // Non-empty values are joined with no separator, so configs yielding "a", null and "b"
            // give "ab"; controlFlag stops the loop after the first config.
            while (index < count) {
                value = MethodDataExtractor.gatherString(invokedObject, className, methodName, parameters, returnValue, configs[index]);
                if (com.fenvetra.ee.util.string.StringUtils.isNotEmpty(value)) {
                    stringBuilder.append(value);
                }
                ++index;
                if (controlFlag) {
                    break;
                }
            }
            if (stringBuilder.length() > 0) {
                return stringBuilder.toString();
            }
        }
        return customExitCallInfo.getExitPointDefinition().getName();
    }

    // First step of decoding an obfuscated string constant.
    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // Only a one-character input gets this extra XOR with 0x35 before the positional XOR in
        // xorDecode; longer inputs are returned unchanged.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 0x35);
        }
        return chars;
    }

    // XORs each char with a key chosen by its position and interns the result.
    private static String xorDecode(char[] chars) {
        // The array is changed in place, so the caller's array is overwritten. The key repeats
        // every five positions, for example index 7 gives 7 % 5 = 2 and uses 69.
        char[] decoded = chars;
        int length = decoded.length;
        int index = 0;
        while (length > index) {
            int current = index++;
            decoded[current] = (char)(decoded[current] ^ (current % 5 == 0 ? 56 : (current % 5 == 1 ? 90 : (current % 5 == 2 ? 69 : (current % 5 == 3 ? 23 : 53)))));
        }
        return new String(decoded).intern();
    }

    static {
        // Fields are assigned in dependency order: the lookup strings and logger must exist before
        // the instance is created, because its methods log through them.
        String[] stringArray = new String[6];
        fallbackValue = xorDecode(CustomExitCall.toXorChars(""));
        customNameKey = xorDecode(CustomExitCall.toXorChars(""));
        unusedKey = xorDecode(CustomExitCall.toXorChars(""));
        stringArray[0] = xorDecode(CustomExitCall.toXorChars(""));
        stringArray[1] = xorDecode(CustomExitCall.toXorChars(""));
        stringArray[2] = xorDecode(CustomExitCall.toXorChars(""));
        stringArray[3] = xorDecode(CustomExitCall.toXorChars(""));
        stringArray[4] = xorDecode(CustomExitCall.toXorChars(""));
        stringArray[5] = xorDecode(CustomExitCall.toXorChars(""));
        strings = stringArray;
        logger = Logger.getLogger(CustomExitCall.xorDecode(CustomExitCall.toXorChars("")));
        instance = new CustomExitCall();
    }
}
