/*
 * Resolves the identifier for a JMS transaction by treating the supplied context as a
 * JmsMessageInfo and returning its message selector, logging the value at debug level first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JmsIdentifierResolver extends MetricAggregator {
    private static final Logger LOG = Logger.getLogger(decode(toChars("")));

    @Override
    public String resolve(TransactionContext3 context, Map<String, String> tags) {
        // The cast throws ClassCastException for any context that is not a JmsMessageInfo; the
        // tags map is not read.
        JmsMessageInfo messageInfo = (JmsMessageInfo) context;
        if (LOG.isDebugEnabled()) {
            LOG.debug(label + messageInfo.getSelector() + "");
        }
        return messageInfo.getSelector();
    }

    private static final String label = decode(toChars(""));

    /**
     * Only a one-character input gets an extra XOR with 0x33 before decode applies its position
     * keys; longer inputs pass through unchanged.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x33;
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(char[] chars) {
        // The key repeats every five characters, chosen by index modulo 5, so indexes 0 and 5
        // share a key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
