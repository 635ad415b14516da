/*
 * A single query for the number of live entries; each implementation decides how to count them.
 */
package com.fenvetra.ee.util.collections;

/** A cache that counts its live entries. */
public interface CountingMap {

    int getLiveCount();
}
