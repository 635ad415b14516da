/*
 * Lists the kinds of diagnostic data an agent can register, from errors and stack traces to memory
 * and collection data.
 */
package com.fenvetra.ee.controller.api.constants;

public enum ApplicationDiagnosticDataType {
    ERROR, STACK_TRACE, SERVICE_ENDPOINT, TRACKED_OBJECT, MEMORY, COLLECTIONS;
}
