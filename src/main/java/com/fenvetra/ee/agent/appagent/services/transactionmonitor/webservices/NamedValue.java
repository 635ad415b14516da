package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Holds a single string value; its string form is the value after a fixed prefix. */
public class NamedValue {
    private String value;

    public NamedValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private static final String prefix = decodeString("".toCharArray());
    private static final String suffix = "";

    @Override
    public String toString() {
        return prefix + value + suffix;
    }

    // XORs each character with a five-character repeating key.
    private static String decodeString(char[] toks) {
        char[] decodedToks = toks;
        for (int i = 0, len = decodedToks.length; i < len; i++) {
            decodedToks[i] ^= i % 5 == 0 ? '\b' : i % 5 == 1 ? 'z' : i % 5 == 2 ? '2' : i % 5 == 3 ? '_' : '$';
        }
        return new String(decodedToks).intern();
    }
}
