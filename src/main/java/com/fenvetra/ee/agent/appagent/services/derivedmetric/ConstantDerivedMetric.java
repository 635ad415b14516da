/*
 * Derived metric whose value is a fixed whole number read from its DOM definition when it is
 * constructed and returned unchanged on every call.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import org.w3c.dom.Element;

public class ConstantDerivedMetric extends AbstractPojoEntryPoint {
    private final long value;
    private static final String[] STRINGS = {decodeString("".toCharArray()), decodeString("".toCharArray())};

    public ConstantDerivedMetric(Element definition) {
        // getAttribute gives an empty string for a missing attribute, so a missing or non-integer
        // value makes Long.parseLong throw NumberFormatException and construction fails.
        value = Long.parseLong(definition.getAttribute(STRINGS[0]));
    }

    @Override
    public double getValue() {
        // The stored long is widened to double.
        return value;
    }

    @Override
    public String toString() {
       return   STRINGS[1] + value + '}';

    }

    /**
     * Same in-place, position-keyed XOR as the other derived metric classes, with this class's own
     * five keys.
     */
    @SuppressWarnings("ConstantConditions") private static String decodeString(char[] chars) {
        int key;
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char originalchar = chars[i];
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (originalchar ^ key);
        }

        return new String(chars).intern();
    }
}
