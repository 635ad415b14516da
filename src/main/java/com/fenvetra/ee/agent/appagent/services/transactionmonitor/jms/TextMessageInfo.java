/*
 * Describes a JMS text message, marking itself as TEXT and lazily caching a text value fetched
 * once through JmsReflectionHelper.getJmsType. reset clears that cache before the base reset, so a
 * reused instance fetches the value again. toString prints the cached value only when trace
 * logging is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TextMessageInfo extends JmsMessageInfo {

    private String text;

    private static Logger LOG = Logger.getLogger(decode(toChars("")));

    public TextMessageInfo() {
        messageType = MessageType.TEXT;
    }

    @Override
    public void reset() {
        // Cleared before the base reset, so the next getText call fetches from whatever message
        // the instance then holds.
        text = null;
        super.reset();
    }

    public String getText() {
        // A null cache means not yet fetched; if the helper returns null, the fetch repeats on
        // every call.
        if (text == null) {
            text = JmsReflectionHelper.getJmsType(message);
        }
        return text;
    }

    @Override
    public String toString() {
        // The cached field is printed directly, so before any getText call it appears as null.
        final boolean debug = LOG.isTraceEnabled();
        StringBuilder builder = new StringBuilder();
        builder.append(labels[0]);
        if (debug) {
            builder.append(labels[1]).append(text).append('\'');
            builder.append(super.toString());
            // With the extended flag set, the base description is appended a second time.
            if (RuntimeFlags.extended) {
                builder.append("").append(super.toString());
            }
        } else {
            builder.append("").append(super.toString());
        }
        builder.append(']');
        return builder.toString();
    }

    private static final String[] labels = new String[]{decode(toChars("")),
        decode(toChars(""))};

    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        // Only a one-character input is XORed with 0x2c before the position keys are applied.
        if (chars.length == 1) {
            chars[0] ^= 0x2c;
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(char[] chars) {
        // The key cycles by index modulo 5.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
