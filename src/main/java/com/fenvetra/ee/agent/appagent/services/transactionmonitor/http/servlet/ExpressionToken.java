/*
 * One segment of an ExpressionChain, split into method names that are each invoked reflectively on
 * the target. The returned values are joined into one string. A null or empty value makes the
 * whole token yield null, so the chain moves on to its next token. The decoded strings table is
 * used only by toString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Arrays;

public class ExpressionToken {
    private final String[] tokens;
    /**
     * This is the owning chain, and its logger and error handling serve every reflective call made
     * here.
     */
    final ExpressionChain owner;
    private static final String[] strings;

    public ExpressionToken(ExpressionChain owner, String expression) {
        this.owner = owner;
        this.tokens = expression.split("");
    }

    public String evaluate(Object target) {
        int n = AgentFlags.stateBe;
        StringBuilder builder = null;
        for (String token : this.tokens) {
            Object result = ExpressionChain.readValue(this.owner, target, token);
            // Any null value, or one whose String.valueOf form is empty, discards the parts
            // already built.
            if (result == null || StringUtils.isEmpty(String.valueOf(result))) {
                return null;
            }
            if (builder == null) {
                builder = new StringBuilder();
            }
            // A value not starting with '/' gets the separator literal before it. Example: "/ctx"
            // and then "/p" become "/ctx/p".
            if (String.valueOf(result).charAt(0) != '/') {
                builder.append("");
            }
            builder.append(result);
            if (n == 0) continue;
            break;
        }
        // The builder is still null only when there are no names, and then the result is null.
        return builder == null ? null : builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(strings[0]);
        buffer.append(strings[1]).append(Arrays.toString(this.tokens));
        buffer.append('}');
        return buffer.toString();
    }

    // decodes the XOR-masked string table
    static {
        String[] stringArray = new String[2];
        String[] encoded = new String[]{"", ""};
        for (int c = 0; c < encoded.length; ++c) {
            char[] cArray = encoded[c].toCharArray();
            for (int c3 = 0; c3 < cArray.length; ++c3) {
                // The key is chosen by index modulo 5, and the two interned results feed toString.
                cArray[c3] = (char)(cArray[c3] ^ (c3 % 5 != 0 ? (c3 % 5 != 1 ? (c3 % 5 != 2 ? (c3 % 5 != 3 ? 109 : 71) : 110) : 14) : 106));
            }
            stringArray[c] = new String(cArray).intern();
        }
        strings = stringArray;
    }

}
