/*
 * Inherited StringTokenizer methods satisfy both token interfaces; delimiters are dropped, and
 * adjacent ones give no empty token.
 */
package com.fenvetra.ee.util.spi;

import java.util.StringTokenizer;

/** The tokens of a string between any of the delimiter characters. */
public class StringTokenIterator extends StringTokenizer implements Tokenizer, TokenIterator {

    public StringTokenIterator(String text, String delimiters) {
        super(text, delimiters);
    }
}
