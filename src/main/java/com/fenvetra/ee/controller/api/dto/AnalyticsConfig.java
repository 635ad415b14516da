/*
 * Wraps the log analytics settings; without a setter the field stays null on a new instance.
 */
package com.fenvetra.ee.controller.api.dto;

public class AnalyticsConfig {
    private LogAnalyticsConfig logAnalyticsConfig;

    public LogAnalyticsConfig getLogAnalyticsConfig() {
        return logAnalyticsConfig;
    }

}
