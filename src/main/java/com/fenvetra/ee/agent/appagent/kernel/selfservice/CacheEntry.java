/*
 * Pairs a fixed id with a mutable logged flag that starts false.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * An id remembered for an object, and whether it has been logged.
 */
class CacheEntry {

    final int id;

    boolean logged;

    CacheEntry(int id) {
        this.id = id;
    }
}
