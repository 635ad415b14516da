/*
 * Holds the instrumentation levels; DEVELOPMENT is the only one, so a field of this type is either
 * that or null.
 */
package com.fenvetra.ee.controller.api.constants;

public enum InstrumentationLevel {
    DEVELOPMENT;
}
