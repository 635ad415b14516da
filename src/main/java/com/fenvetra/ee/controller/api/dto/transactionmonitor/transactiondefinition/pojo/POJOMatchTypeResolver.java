/*
 * Turns a text value into a POJOMatchType, case-insensitively.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

public class POJOMatchTypeResolver {
    public static POJOMatchType fromString(String value) {
        // " matches_class " trims and upper-cases to MATCHES_CLASS; null or empty gives null, and
        // an unknown name makes valueOf throw IllegalArgumentException.
        return value == null || value.length() == 0 ? null : POJOMatchType.valueOf(value.trim().toUpperCase());
    }
}
