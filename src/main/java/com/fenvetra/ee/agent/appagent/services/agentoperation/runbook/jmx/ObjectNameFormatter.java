/*
 * Builds the text that describes an MBean target by formatting an ObjectName and a member name
 * with one of two fixed patterns. JmxAttributeUpdater uses formatPrimary for attribute reads and
 * writes and formatSecondary for operation calls, both in result descriptions and in log lines.
 * Both patterns are decoded once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.util.AgentFlags;

import javax.management.ObjectName;

public class ObjectNameFormatter {
    private static final String pattern = decode("");

    private static final String altPattern = decode("");

    public static String formatPrimary(ObjectName name, String s) {
        boolean saved = AgentFlags.stateAb;
        // The arguments are passed in the order name then s, so the pattern must consume them in
        // that order.
        String result = String.format(pattern, name, s);
        if (AgentFlags.stateA) {
            AgentFlags.stateAb = !saved;
        }
        return result;
    }

    public static String formatSecondary(ObjectName name, String s) {
        boolean saved = AgentFlags.stateAb;
        // Uses the second pattern with the same argument order as formatPrimary.
        String result = String.format(altPattern, name, s);
        if (saved) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
        return result;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        // Unlike the other decoders, this one takes the String directly and has no
        // single-character pre-step. The mask is chosen by position modulo 5, so index 4 uses 57.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 6;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
