/*
 * Reads a value such as a request path from an object by reflection, using an expression split
 * into segments that are each wrapped in an ExpressionToken. evaluate tries the tokens in order
 * and returns the first non-null result. If every token yields null, it falls back to one
 * reflective call named by strings[0]. Tokens call back through readValue, so every reflective
 * call and its failure logging goes through getReflectValue. resolve is the same call as evaluate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;

public class ExpressionChain {
    private static final Logger LOG = Logger.getLogger(ExpressionChain.decrypt(ExpressionChain.toChars("")));
    private final String expression;
    private final ExpressionToken[] parts;
    private static final String[] strings = new String[]{ExpressionChain.decrypt(ExpressionChain.toChars("")), ExpressionChain.decrypt(ExpressionChain.toChars("")), ExpressionChain.decrypt(ExpressionChain.toChars("")), ExpressionChain.decrypt(ExpressionChain.toChars("")), ExpressionChain.decrypt(ExpressionChain.toChars(""))};

    protected ExpressionChain(String expression) {
        int n = AgentFlags.stateBe;
        this.expression = expression;
        String[] nodes = expression.split("");
        // The array has one slot per segment, and each token keeps this chain as its owner for
        // reflective calls.
        this.parts = new ExpressionToken[nodes.length];
        int i = 0;
        String[] objectArray = nodes;
        int n2 = objectArray.length;
        int n3 = 0;
        while (n3 < n2) {
            String node = objectArray[n3];
            this.parts[i++] = new ExpressionToken(this, node);
            ++n3;
            // When AgentFlags.stateBe is nonzero, only the first segment is wrapped,
            // AgentFlags.stateA is flipped and the remaining slots stay null.
            if (n == 0) continue;
            AgentFlags.stateA = !AgentFlags.stateA;
            break;
        }
    }

    public String getExpression() {
        return this.expression;
    }

    /**
     * Example: with tokens A and B, if A yields null and B yields "/x", the result is "/x". With a
     * nonzero AgentFlags.stateBe, only the first token is tried.
     */
    public String evaluate(Object owner) {
        int n = AgentFlags.stateBe;
        for (ExpressionToken token : this.parts) {
            String result = token.evaluate(owner);
            if (result != null) {
                return result;
            }
            if (n != 0) break;
        }
        // The result is cast to String, and it is null when the call fails.
        return (String)this.getReflectValue(owner, strings[0]);
    }

    public String resolve(Object owner) {
        return this.evaluate(owner);
    }

    /**
     * A ReflectionException2 is turned into a null result, and a warning naming the method and the
     * target is logged unless the exception reports itself as suppressed.
     */
    private Object getReflectValue(Object target, String method) {
        try {
            return ReflectionUtil.invoke(target, method);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                LOG.warn(strings[1] + method + strings[2] + target);
            }
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(strings[3]);
        buffer.append(strings[4]).append(Arrays.toString(this.parts));
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * This is a static bridge that lets ExpressionToken reach the private getReflectValue of its
     * owning chain.
     */
    static Object readValue(ExpressionChain chain, Object target, String method) {
        return chain.getReflectValue(target, method);
    }

    private static char[] toChars(String s) {
        char[] cArray = s.toCharArray();
        // Only single-character input gets this extra mask before decrypt; longer arrays pass
        // through unchanged.
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char)(cArray[n] ^ 0x18);
        }
        return cArray;
    }

    // reverses the XOR mask applied to the string constants
    private static String decrypt(char[] cArray) {
        // The array passed in is changed in place, and the mask chosen by index modulo 5 repeats
        // every five characters.
        int n = cArray.length;
        char[] cArray2 = cArray;
        int n2 = 0;
        while (n > n2) {
            cArray = cArray2;
            int n3 = n2;
            cArray[n3] = (char)(cArray[n3] ^ (n2 % 5 != 0 ? (n2 % 5 != 1 ? (n2 % 5 != 2 ? (n2 % 5 != 3 ? 24 : 42) : 62) : 28) : 120));
            ++n2;
        }
        return new String(cArray2).intern();
    }

}
