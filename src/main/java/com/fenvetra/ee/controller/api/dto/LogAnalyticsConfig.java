/*
 * Holds the log appender configurations as a plain Object, so the reader must cast it to the
 * actual type.
 */
package com.fenvetra.ee.controller.api.dto;

public class LogAnalyticsConfig {
    private Object logAppenderConfigs;

    public Object getLogAppenderConfigs() {
        return logAppenderConfigs;
    }

}
