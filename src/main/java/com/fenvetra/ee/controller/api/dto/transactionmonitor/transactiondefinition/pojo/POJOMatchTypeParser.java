/*
 * Delegates to POJOMatchTypeResolver.fromString, so it shares its null, empty and unknown-name
 * behaviour.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

public class POJOMatchTypeParser {
    public static POJOMatchType parse(String value) {
        return POJOMatchTypeResolver.fromString(value);
    }
}
