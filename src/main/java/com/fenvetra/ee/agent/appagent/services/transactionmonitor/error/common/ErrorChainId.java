/*
 * Wraps an int as the chain source of an error, so two instances holding the same number are equal
 * and hash alike, and toString prints the number between fixed labels and a closing brace.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;

public class ErrorChainId implements ErrorChainSource
{
    private final int value;

    /**
     * Label pieces built once at class load; toString appends the second before the first, then
     * the number and a brace.
     */
    private static final String[] STRINGS = new String[]{ decodeString("".toCharArray()), decodeString("".toCharArray()) };

    public ErrorChainId(int value)
    {
        this.value = value;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (o == null || !(o instanceof ErrorChainId))
            return false;

        ErrorChainId other = (ErrorChainId)o;

        // Equality rests only on the number, in step with hashCode returning the number itself;
        // for example new ErrorChainId(42) equals any other new ErrorChainId(42), and both hash to
        // 42.
        return this.value == other.value;
    }

    public int hashCode()
    {
        return this.value;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(STRINGS[1]).append(STRINGS[0]).append(value);
        sb.append('}');

        return sb.toString();
    }

    // decodes the obfuscated string constants
    private static String decodeString(char[] chars)
    {
        // Each char is XORed in place with one of five key chars picked by its index mod 5, so
        // index 7 takes the third key; the result is interned so equal labels share one instance.
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 't'
                                                    : (i % 5 == 1 ? 'Q'
                                                                 : (i % 5 == 2 ? 'v' : (i % 5 == 3 ? 'I' : '\r')))));
        return new String(chars).intern();
    }

}
