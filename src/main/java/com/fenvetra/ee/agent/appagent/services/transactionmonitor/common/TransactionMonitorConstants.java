/*
 * Holds five string constants, each decoded once in the static initializer by XORing its
 * characters with keys that repeat every five positions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class TransactionMonitorConstants {

    public static final String PRIMARY_VALUE;
    public static final String SECONDARY_VALUE;
    public static final String TERTIARY_VALUE;
    public static final String QUATERNARY_VALUE;
    public static final String QUINARY_VALUE;

    static {
        // Assignment order differs from declaration order; each final is assigned exactly once
        // here, and each literal gives decode its own new array.
        SECONDARY_VALUE = decode("".toCharArray());
        PRIMARY_VALUE = decode("".toCharArray());
        QUINARY_VALUE = decode("".toCharArray());
        TERTIARY_VALUE = decode("".toCharArray());
        QUATERNARY_VALUE = decode("".toCharArray());
    }

    /**
     * With no toChars step here, one-character inputs get no extra mask, and the key for each
     * character depends only on its position.
     */
    private static String decode(char[] chars) {
        // Example: position 6 gives 6 % 5 = 1, key 4; positions 0 to 4 use 60, 4, 7, 41, 22.
        for (int i = 0, n = chars.length; i < n; i++) {
            char value = chars[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = (char) 60;
                    break;
                case 1:
                    key = (char) 4;
                    break;
                case 2:
                    key = (char) 7;
                    break;
                case 3:
                    key = (char) 41;
                    break;
                default:
                    key = (char) 22;
                    break;
            }
            chars[i] = (char) (value ^ key);
        }
        return new String(chars).intern();
    }

}
