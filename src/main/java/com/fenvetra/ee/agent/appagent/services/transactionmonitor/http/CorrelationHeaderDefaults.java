/*
 * Supplies the correlation header name constants used for HTTP exit calls, all built once when the
 * class initializes. The static initializer fills each of the four header-name constants by
 * XOR-ing every character of its string with a key chosen by the character's index modulo 5, then
 * interning the result. The constants never change after class load, and EMPTY_VALUE is an
 * ordinary literal. The constructor only resets the inherited headerName and may flip a shared
 * agent flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.util.AgentFlags;

public class CorrelationHeaderDefaults extends CorrelationHeaders {
    /**
     * Each of the four header names is final and is assigned exactly once, in the static block
     * below, in the order D, B, C, A.
     */
    public static final String headerNameD;
    public static final String headerNameB;
    public static final String headerNameC;
    public static final String headerNameA;
    public static final String EMPTY_VALUE = "";

    /**
     * Resets the headerName inherited from CorrelationHeaders. When AgentFlags.constructorGuard is
     * true it also inverts the process-wide AgentFlags.guardToggle, so every such construction
     * flips that shared flag once.
     */
    public CorrelationHeaderDefaults() {
        boolean guard = AgentFlags.constructorGuard;
        headerName = "";
        if (guard) {
            AgentFlags.guardToggle = !AgentFlags.guardToggle;
        }
    }

    // Each constant is stored XOR-masked with a repeating five-key sequence
    static {
        char[] dChars = "".toCharArray();
        int dLength = dChars.length;
        char[] dBuffer = dChars;
        // The self-assignment in the loop condition has no effect, so the loop visits each index
        // from 0 up to the array length minus one.
        for (int dIndex = 0; (dLength = dLength) > dIndex; dIndex++) {
            char[] target = dBuffer;
            int position = dIndex;
            char current = target[position];
            int key;
            // The key cycles 26, 57, 103, 40, 48 by index. For example, index 7 gives 7 % 5 = 2
            // and key 103, and the four blocks use identical keys for the same position.
            switch (dIndex % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 48;
                    break;
            }
            // XOR is its own inverse, so applying the same key twice restores the input char. The
            // cast keeps the result a 16-bit char.
            target[position] = (char) (current ^ key);
        }
        // intern() returns the canonical pool instance, so a header name equal to a literal
        // elsewhere is the same object.
        String dDecoded = new String(dBuffer).intern();
        int dRemaining = dLength;
        headerNameD = dDecoded;
        // Decoded exactly like headerNameD, with the same key cycle. Only the target constant
        // differs.
        char[] bChars = "".toCharArray();
        int bLength = bChars.length;
        char[] bBuffer = bChars;
        for (int bIndex = 0; (bLength = bLength) > bIndex; bIndex++) {
            char[] target = bBuffer;
            int position = bIndex;
            char current = target[position];
            int key;
            switch (bIndex % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 48;
                    break;
            }
            target[position] = (char) (current ^ key);
        }
        String bDecoded = new String(bBuffer).intern();
        int bRemaining = bLength;
        headerNameB = bDecoded;
        // Same decoding again, this time for headerNameC.
        char[] cChars = "".toCharArray();
        int cLength = cChars.length;
        char[] cBuffer = cChars;
        for (int cIndex = 0; (cLength = cLength) > cIndex; cIndex++) {
            char[] target = cBuffer;
            int position = cIndex;
            char current = target[position];
            int key;
            switch (cIndex % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 48;
                    break;
            }
            target[position] = (char) (current ^ key);
        }
        String cDecoded = new String(cBuffer).intern();
        int cRemaining = cLength;
        headerNameC = cDecoded;
        // The last of the four, decoded the same way into headerNameA.
        char[] aChars = "".toCharArray();
        int aLength = aChars.length;
        char[] aBuffer = aChars;
        for (int aIndex = 0; (aLength = aLength) > aIndex; aIndex++) {
            char[] target = aBuffer;
            int position = aIndex;
            char current = target[position];
            int key;
            switch (aIndex % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 48;
                    break;
            }
            target[position] = (char) (current ^ key);
        }
        String aDecoded = new String(aBuffer).intern();
        int aRemaining = aLength;
        headerNameA = aDecoded;
    }
}
