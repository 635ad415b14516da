/*
 * Empty configuration class with no fields or methods of its own.
 */
package com.fenvetra.ee.controller.api.dto.memory;

public class MemoryConfiguration {
}
