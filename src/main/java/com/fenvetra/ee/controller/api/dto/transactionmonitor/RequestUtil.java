/*
 * Tests whether a value is null or renders as empty text.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class RequestUtil {
    public static boolean isEmpty(Object value) {
        // Goes by toString, so any object whose text is empty counts: an empty StringBuilder is
        // empty, while a single space is not.
        return value == null || value.toString().length() == 0;
    }
}
