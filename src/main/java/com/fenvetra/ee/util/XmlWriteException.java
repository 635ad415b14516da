/*
 * A checked exception for a failed XML write, carrying a message and the underlying cause.
 */
package com.fenvetra.ee.util;

/** An XML document could not be written. */
public class XmlWriteException extends Exception {

    public XmlWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
