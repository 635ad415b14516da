/*
 * Every variant returns a fresh random UUID in its 36-character hyphenated text form, so the ids
 * are neither ordered nor time-based.
 */
package com.fenvetra.ee.util;

import java.util.UUID;

/** Globally unique ids for requests, snapshots and names. */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }

    public static String generateId() {
        return generate();
    }

    public static String next() {
        return generate();
    }
}
