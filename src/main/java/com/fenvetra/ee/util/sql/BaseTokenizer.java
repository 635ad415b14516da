/*
 * Holds an uppercased copy of a string and a cursor over it, and gives subclasses shared character
 * tests for building a tokenizer. The cursor is the pair pos and tokenLength: pos marks where the
 * current token starts and tokenLength how many characters it covers. next(), left to subclasses,
 * must move pos past the current token and set a new length. The seek, match and number helpers
 * all read relative to pos, and reset() rewinds both, so a caller that searches again from the
 * beginning must call reset() first.
 */
package com.fenvetra.ee.util.sql;

public abstract class BaseTokenizer {

    public static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public static final char[] EMPTY = {};

    public static final char SINGLE_QUOTE = '\'';

    public static final char DOUBLE_QUOTE = '"';

    public static final char[] SINGLE_QUOTE_CHARS = {SINGLE_QUOTE};
    public static final char[] DOUBLE_QUOTE_CHARS = {DOUBLE_QUOTE};
    public static final char[] DOT_CHARS = {'.'};

    public static final char BACKSLASH = '\\';

    /**
     * Uppercased when set, so every comparison in this class and its subclasses is made against
     * uppercase characters.
     */
    protected char[] input = null;

    protected int inputLength;

    /**
     * Start index of the current token; charAt and matchesAt offsets are counted from here.
     */
    protected int pos;

    /**
     * Length of the current token; it is zero after reset(), so the first next() starts reading at
     * index 0.
     */
    protected int tokenLength;

    public BaseTokenizer(final String inString) {
        // A null input is treated as an empty one, which gives a tokenizer that is already at its
        // end.
        String inputLocalCopy = inString == null ? "" : inString;
        input = inputLocalCopy.toUpperCase().toCharArray();
        inputLength = inputLocalCopy.length();
        reset();
    }

    public void setInput(final String aString) {
        input = aString.toUpperCase().toCharArray();
        inputLength = aString.length();
        reset();
    }

    public char current() {
        return charAt(0);
    }

    public char charAt(final int offset) {
        // There is no bounds check: an offset that lands outside the array throws
        // ArrayIndexOutOfBoundsException.
        return input[pos + offset];
    }

    public boolean matchesAt(final char[] aString) {
        // Returns early when the sequence would run past the end, so the loop never reads beyond
        // inputLength.
        if (pos + aString.length > inputLength) {
            return false;
        }
        int i = 0;
        for (char c : aString) {
            if (input[pos + i++] != c) {
                return false;
            }
        }
        return true;
    }

    public abstract boolean next();

    /**
     * next() runs before the first test, so the token under the cursor at the call is never
     * checked. On success the cursor rests on the matching token; on failure it rests at the end.
     */
    public boolean seekMatch(final char[] aString) {
        while(next()) {
            if (matches(aString)) {
                return true;
            }
        }
        return false;
    }

    public boolean seekChar(final char aChar) {
        while (next()) {
            if (isCurrent(aChar)) {
                return true;
            }
        }
        return false;
    }

    public boolean atEnd() {
        if (pos >= inputLength) {
            return true;
        }
        return false;
    }

    public boolean isCurrent(final char aChar) {
        if (current() == aChar) {
            return true;
        }
        return false;
    }

    public boolean matches(final char[] aString) {
        if (matchesAt(aString)) {
            return true;
        }
        return false;
    }

    public boolean isUnescapedOneOf(final char[] aString) {
        for (int i = 0; i < aString.length; i++) {
            if (current() == aString[i]) {
                // A preceding backslash escapes the character
                if (pos != 0 && charAt(-1) == BACKSLASH) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public boolean isQuote() {
        return isSingleQuote() || isDoubleQuote();
    }

    public boolean isSingleQuote() {
        return isUnescapedOneOf(SINGLE_QUOTE_CHARS);
    }

    public boolean isDoubleQuote() {
        return isUnescapedOneOf(DOUBLE_QUOTE_CHARS);
    }

    public boolean isDigitAt(final int offset) {
        if (charAt(offset) >= '0' && charAt(offset) <= '9') {
            return true;
        }
        return false;
    }

    /**
     * Accepts the characters that can occur inside a number as well as digits; only uppercase 'E'
     * is tested because the input is uppercased.
     */
    public boolean isNumericAt(final int offset) {
        if (charAt(offset) >= '0' && charAt(offset) <= '9') {
            return true;
        }
        if (charAt(offset) == '-' || charAt(offset) == '.' || charAt(offset) == 'E') {
            return true;
        }
        return false;
    }

    /**
     * A sign, dot or 'E' counts only when a digit follows it: -5 and .5 start a number, but a lone
     * - or -X does not.
     */
    public boolean isNumberStart() {
        if (atEnd()) {
            return false;
        }
        if (isDigitAt(0)) {
            return true;
        }
        if (current() == '-' || current() == '.' || current() == 'E') {
            if (pos + 1 >= inputLength) {
                return false;
            }
            if (isDigitAt(1)) {
                return true;
            }
        }
        return false;
    }

    public void reset() {
        pos = 0;
        tokenLength = 0;
    }

    public int intValue() {
        return parseIntAt(0);
    }

    /**
     * Builds the value digit by digit from start to the end of the token and stops at the first
     * dot. For the token 10.25, parseIntAt(0) gives 10 and parseIntAt(3) gives 25.
     */
    public int parseIntAt(final int start) {
        int value = 0;
        for(int i = start; i < tokenLength; i++) {
            char c = input[pos + i];
            if (c == '.') {
                break;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    public String tokenText() {
        // Copies the characters of the current token, so the text is uppercase like the stored
        // input.
        char[] token = new char[tokenLength];
        System.arraycopy(input, pos, token, 0, tokenLength);
        return new String(token);
    }

    @Override
    public String toString() {
        return new String(input);
    }

}
