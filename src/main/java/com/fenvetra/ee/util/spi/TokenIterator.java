/*
 * Reads tokens one at a time; check hasMoreTokens before each nextToken.
 */
package com.fenvetra.ee.util.spi;

public interface TokenIterator {

    boolean hasMoreTokens();

    String nextToken();
}
