/*
 * Exit-call detector with a fixed property map, display name and exit point type given at
 * construction. The constructor joins the properties into a string key, and resolveKey passes that
 * string to buildKey. buildProperties and buildDisplayName return the stored map and name
 * unchanged, and getRuntimeValue returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class StaticExitCallDetector extends AbstractExitCallDetector {

    private static final Logger logger;
    /**
     * Returned as-is by buildProperties, so callers share this map with whoever passed it in.
     */
    private Map<String, String> properties;
    private String name;
    /**
     * Built once in the constructor; later changes to the properties map do not update it.
     */
    private String key;
    private TransactionExitPointType exitPointType;

    @Override
    public String getRuntimeValue(ExitPointProperty exitPointProperty, TransactionNode transactionNode, Object obj) {
        if (logger.isTraceEnabled()) {
            // Returns null rather than throwing as the parent does.
            logger.trace(traceMessage);
        }
        return null;
    }

    private static final String traceMessage = decode(toChars(""));

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    public StaticExitCallDetector(MethodExecutionEnvironment methodExecutionEnvironment, Map<String, String> properties, String name, TransactionExitPointType exitPointType) {
        super(methodExecutionEnvironment);
        this.properties = properties;
        this.name = name;
        this.exitPointType = exitPointType;
        // The key joins every "name:value" pair without a separator between pairs
        StringBuilder sb = new StringBuilder();
        // For a map holding a=1 and b=2, the key is "a:1b:2", with pairs in the map's iteration
        // order.
        for (String str : properties.keySet()) {
            sb.append(str).append(':').append(properties.get(str));
        }
        this.key = sb.toString();
    }

    @Override
    public TransactionKey2 resolveKey() {
        // The joined property string, not name, is what buildKey receives.
        return buildKey(key);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    @Override
    protected Map<String, String> buildProperties(TransactionNode transactionNode) throws Exception {
        return properties;
    }

    @Override
    protected String buildDisplayName(Map<String, String> identifyingProperties, Map<String, String> excludedProperties) {
        return name;
    }

    // Turns the encoded constant into chars; a single char gets an extra mask
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x28;
        }
        return chars;
    }

    // Decodes the encoded string constants with a repeating five-value XOR key
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
