/*
 * Walks SQL one token at a time over the inherited input, position and token length; each next
 * call sets the token's extent, which tokenStart, tokenEnd and isLiteral then read.
 */
package com.fenvetra.ee.util.sql;

/**
 * Splits SQL into tokens: words, numbers, quoted strings (a doubled quote stays inside) and single
 * characters; white space separates tokens.
 */
public class SQLTokenizer extends BaseTokenizer {

    /** The kind of statement, from its first word. */
    public enum StatementType { SELECT, INSERT, UPDATE, DELETE, MERGE, CALL, PROCEDURE, OTHER }

    public SQLTokenizer(final String sql) {
        super(sql);
    }

    private static boolean isWordChar(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    @Override
    public boolean next() {
        // Steps past the token from the last call; a false return leaves tokenLength at zero.
        pos += tokenLength;
        tokenLength = 0;
        while (pos < inputLength && Character.isWhitespace(input[pos])) {
            pos++;
        }
        if (pos >= inputLength) {
            return false;
        }
        final char c = input[pos];
        int end = pos + 1;
        if (c == SINGLE_QUOTE || c == DOUBLE_QUOTE) {
            while (end < inputLength) {
                if (input[end] == c) {
                    // A doubled quote belongs to the string, so 'it''s' is one token of seven
                    // characters; with no closing quote the token runs to the end of the input.
                    if (end + 1 < inputLength && input[end + 1] == c) {
                        end += 2;
                        continue;
                    }
                    end++;
                    break;
                }
                end++;
            }
        } else if (isNumberStart() && (pos == 0 || !isWordChar(input[pos - 1]))) {
            while (end < inputLength && (isDigitAt(end - pos) || input[end] == '.')) {
                end++;
            }
        } else if (isWordChar(c)) {
            while (end < inputLength && isWordChar(input[end])) {
                end++;
            }
        }
        // Any other character stays a one-character token, since end starts at pos + 1.
        tokenLength = end - pos;
        return true;
    }

    /** Where the current token starts in the input. */
    public int tokenStart() {
        return pos;
    }

    public int tokenEnd() {
        return pos + tokenLength;
    }

    /** Whether the current token is a string or number literal. */
    public boolean isLiteral() {
        // Only single-quoted strings count, so a double-quoted identifier is left as written.
        return tokenLength > 0 && (current() == SINGLE_QUOTE || isNumberStart());
    }
}
