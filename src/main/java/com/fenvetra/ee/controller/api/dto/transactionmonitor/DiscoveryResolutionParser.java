/*
 * Trims surrounding whitespace from a value; null input throws NullPointerException.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class DiscoveryResolutionParser {
    public static String parse(String value) {
        return value.trim();
    }
}
