/*
 * Gives the pattern configured for a named log appender.
 */
package com.fenvetra.ee.controller.api.dto;

public interface ILogAppenderConfig {
    String getPatternForAppender(String appender);
}
