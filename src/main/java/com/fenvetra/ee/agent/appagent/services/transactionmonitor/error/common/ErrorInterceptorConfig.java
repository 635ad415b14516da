/*
 * Holds one static flag that switches off the reporting of logged error messages, set from the
 * error configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;

/** Whether the logger interceptors report logged error messages, as the error configuration says. */
public final class ErrorInterceptorConfig {
    /**
     * Public and volatile, so interceptors on any thread read the latest value without locking; it
     * stays false until configure runs.
     */
    public static volatile boolean disabled;

    private ErrorInterceptorConfig() {
    }

    public static void configure(ErrorConfiguration config) {
        // The flag is the inverse of the capture setting: capturing on means disabled is false.
        disabled = !config.isCaptureLoggerErrorAndFatalMessages();
    }
}
