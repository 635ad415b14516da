/*
 * Holds one string built at class load by XOR-ing each character of a literal with a key that
 * cycles every five positions, and returns it from toString; because the result is interned, every
 * instance returns the same shared string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

final class DisplayText {
    private static final String text = xor("");

    /**
     * Position i uses the key for i % 5, so position 6 uses the case 1 key.
     */
    private static String xor(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, l = chars.length; i < l; i++) {
            char x;
            switch (i % 5) {
                case 0:
                    x = 6;
                    break;
                case 1:
                    x = 104;
                    break;
                case 2:
                    x = 100;
                    break;
                case 3:
                    x = 73;
                    break;
                default:
                    x = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ x);
        }

        return new String(chars).intern();
    }

    @Override
    public String toString() {
        return text;
    }
}
