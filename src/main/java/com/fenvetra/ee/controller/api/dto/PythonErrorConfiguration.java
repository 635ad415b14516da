/*
 * Python variant of ErrorConfiguration that adds no fields or behavior of its own.
 */
package com.fenvetra.ee.controller.api.dto;

public class PythonErrorConfiguration extends ErrorConfiguration {
}
