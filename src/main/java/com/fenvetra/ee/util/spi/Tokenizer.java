/*
 * The same two operations as TokenIterator, under a separate type name.
 */
package com.fenvetra.ee.util.spi;

public interface Tokenizer {

    boolean hasMoreTokens();

    String nextToken();
}
