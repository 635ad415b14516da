/*
 * Unchecked, so template code can throw it without declaring it; the second form keeps the cause.
 */
package com.fenvetra.ee.util;

/** A text template could not be filled in. */
public class TemplateException extends RuntimeException {

    public TemplateException(String message) {
        super(message);
    }

    public TemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
