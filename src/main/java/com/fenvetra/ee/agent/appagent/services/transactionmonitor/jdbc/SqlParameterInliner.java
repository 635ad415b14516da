/*
 * Rebuilds literal SQL from text with named placeholders. It scans code point by code point
 * through the states of OCISQLDenormalizer.State, whose ordinals StateOrdinalMap maps to case
 * numbers. Ordinary characters are copied to the output. Placeholder names are gathered in a
 * buffer, and flushParameter replaces each one with its map value in single quotes. Placeholders
 * inside single-quoted literals are copied unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.RuntimeFlags;

import java.util.Map;

public final class SqlParameterInliner
{
    /**
     * Replaces each single quote inside a parameter value.
     */
    private static final String ESCAPED_QUOTE = fromXorChars("".toCharArray());

    private static String quoteSqlString(String value)
    {
        // The value is wrapped in single quotes, with every embedded single quote swapped for
        // ESCAPED_QUOTE.
        return "'" + value.replace("'", ESCAPED_QUOTE) + "'";
    }

    private static void flushParameter(StringBuilder out, StringBuilder tempName, Map<String, String> parameterValues)
    {
        // The lookup key is the whole buffered name, including the leading colon and any double
        // quotes, for example :id or :"my name".
        String value = parameterValues.get(tempName.toString());
        // If the name has no entry in the map, nothing is written, so the placeholder is dropped
        // from the output.
        if (value != null) {
            out.append(quoteSqlString(value));
        }

        // Clears the buffer so the next placeholder starts empty.
        tempName.setLength(0);
    }

    // Replaces named placeholders outside string literals with the quoted values from the map.
    public static String inlineParameters(String sqlBeforeDenormalization, Map<String, String> parameters)
    {
        // With the flag at zero each case ends in a break, and the loop runs over the whole input.
        int stateEe = RuntimeFlags.stateEe;
        OCISQLDenormalizer.State state = OCISQLDenormalizer.State.START;
        StringBuilder denormalizedSql = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        int index = 0;
        while (index < sqlBeforeDenormalization.length()) {
            // Advancing by charCount keeps surrogate pairs together, moving two chars for a
            // supplementary code point.
            int codePoint = sqlBeforeDenormalization.codePointAt(index);
            index += Character.charCount(codePoint);
            stateSwitch:
            switch (StateOrdinalMap.stateOrdinals[state.ordinal()]) {
            case 1:
                switch (codePoint)
                {
                // Code 39 is a single quote and 58 a colon. A quote is copied and opens a literal;
                // a colon starts the name buffer and is not written to the output.
                case 39:
                    state = OCISQLDenormalizer.State.IN_SINGLE_QUOTES;
                    denormalizedSql.appendCodePoint(codePoint);
                    if (0 == stateEe) break stateSwitch;
                case 58:
                    state = OCISQLDenormalizer.State.IN_PARAMETER_NAME;
                    temp.appendCodePoint(codePoint);
                    if (0 == stateEe) break stateSwitch;
                }
                denormalizedSql.appendCodePoint(codePoint);
                if (0 == stateEe) break;
            case 2:
                // Inside a literal everything is copied; a quote moves to the state that checks
                // whether the next character is another quote.
                if (codePoint == 39) {
                    state = OCISQLDenormalizer.State.SINGLE_QUOTE_IN_SINGLE_QUOTES;
                }
                denormalizedSql.appendCodePoint(codePoint);
                if (0 == stateEe) break;
            case 3:
                // A quote straight after a quote stays inside the literal, so 'it''s' remains one
                // literal. Any other character ends the literal and returns to START.
                if (codePoint == 39) {
                    state = OCISQLDenormalizer.State.IN_SINGLE_QUOTES;

                    if (0 != stateEe)
                        state = OCISQLDenormalizer.State.START;
                }
                else {
                    state = OCISQLDenormalizer.State.START;
                }
                denormalizedSql.appendCodePoint(codePoint);
                if (0 == stateEe) break;
            case 4:
                // Code 34 is a double quote; when it follows the colon, it starts a quoted name.
                if (codePoint == 34) {
                    state = OCISQLDenormalizer.State.IN_QUOTED_PARAMETER_NAME;
                    temp.appendCodePoint(codePoint);
                    if (0 == stateEe) break;
                }
                // Identifier characters extend the name. Any other character ends it: the value is
                // written, then that character follows, so :id) becomes the quoted value followed
                // by ).
                if (Character.isJavaIdentifierPart(codePoint)) {
                    temp.appendCodePoint(codePoint);
                    if (0 == stateEe) break;
                }
                flushParameter(denormalizedSql, temp, parameters);
                state = OCISQLDenormalizer.State.START;
                denormalizedSql.appendCodePoint(codePoint);
                if (0 == stateEe) break;
            case 5:
                // The closing double quote joins the key before the lookup.
                if (codePoint == 34) {
                    temp.appendCodePoint(codePoint);
                    flushParameter(denormalizedSql, temp, parameters);
                    state = OCISQLDenormalizer.State.START;

                    if (0 != stateEe)
                        temp.appendCodePoint(codePoint);
                }
                else {
                    temp.appendCodePoint(codePoint);
                }
                break;
            }

            if (0 != stateEe) {
                break;
            }
        }
        // A plain name still running at the end of input is flushed here. An unclosed quoted name
        // is discarded along with its buffer.
        if (state == OCISQLDenormalizer.State.IN_PARAMETER_NAME) {
            flushParameter(denormalizedSql, temp, parameters);
        }
        return denormalizedSql.toString();
    }

    // Decodes a string masked with a repeating five-key XOR.
    private static String fromXorChars(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
            // For example, index 4 falls to the default case, so key 0x52.
            case 0:
                chars[i] = ((char)(chars[i] ^ 0x6B));
                break;
            case 1:
                chars[i] = ((char)(chars[i] ^ 0x7D));
                break;
            case 2:
                chars[i] = ((char)(chars[i] ^ 0x55));
                break;
            case 3:
                chars[i] = ((char)(chars[i] ^ 0x46));
                break;
            default:
                chars[i] = ((char)(chars[i] ^ 0x52));
            }
        }
        return new String(chars).intern();
    }
}
