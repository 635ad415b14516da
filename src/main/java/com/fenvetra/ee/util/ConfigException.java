/*
 * A checked exception with a message and, in the second form, the underlying cause of the failed
 * read.
 */
package com.fenvetra.ee.util;

/** The agent's configuration could not be read. */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
