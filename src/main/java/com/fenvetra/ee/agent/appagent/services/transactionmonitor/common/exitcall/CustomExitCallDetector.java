/*
 * Detects exit calls matched by a configured ExitCallRule. resolveKey finds the rule in
 * ExitCallRuleRegistry from the invocation environment, stores it in a field and passes the rule's
 * name to buildKey. buildProperties later reads that field to produce a single RULE_KEY entry, and
 * buildDisplayName puts a fixed prefix in front of that entry's value. Any exception during lookup
 * or key building is logged at warn and yields null. The exit point type is always CUSTOM.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class CustomExitCallDetector extends AbstractExitCallDetector {
    private static final Logger logger;

    public static final String RULE_KEY;

    /**
     * The rule matched by the latest resolveKey; it stays null until a rule is found.
     */
    private ExitCallRule rule;

    private static final String[] strings;

    static {
        String[] decoded = new String[3];
        RULE_KEY = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        strings = decoded;
        logger = Logger.getLogger(decode(toChars("")));
    }

    @Override
    public String getRuntimeValue(ExitPointProperty exitPointProperty, TransactionNode transactionNode, Object obj) {
        // Returns null rather than throwing as the parent does.
        if (logger.isTraceEnabled()) logger.trace(strings[1]);
        return null;
    }

    public CustomExitCallDetector(MethodExecutionEnvironment methodExecutionEnvironment) {
        super(methodExecutionEnvironment);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public TransactionKey2 resolveKey() {
        try {
            ExitCallRule findRule = ExitCallRuleRegistry.findRule(environment);
            // No matching rule means this call is not a custom exit, so no key is built.
            if (findRule == null) return null;
            // Set before buildKey so that buildProperties sees the matched rule; called without a
            // prior successful resolveKey, buildProperties would hit a null rule.
            this.rule = findRule;
            return buildKey(findRule.getName());
        } catch (Exception e) {
            // Exceptions from the registry or buildKey are logged with their stack trace; the
            // method then falls through to return null.
            logger.warn(strings[2], e);
        }
        return null;
    }

    @Override
    protected Map<String, String> buildProperties(TransactionNode transactionNode) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        // Exactly one entry is produced, keyed by RULE_KEY and holding the rule's name.
        map.put(RULE_KEY, this.rule.getName());
        return map;
    }

    @Override
    protected String buildDisplayName(Map<String, String> identifyingProperties, Map<String, String> excludedProperties) {
        // The result is the fixed prefix plus the RULE_KEY value; if the map lacks that key,
        // string concatenation appends "null".
        return strings[0] + identifyingProperties.get(RULE_KEY);
    }

    // Turns the encoded constant into chars; a single char gets an extra mask
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x40;
        }
        return chars;
    }

    // Decodes the encoded string constants with a repeating five-value XOR key
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
