/*
 * Holds error detection settings: redirect pages and HTTP code ranges counted as errors, exception
 * names and message patterns to ignore, stack trace limits, custom logger definitions, logger
 * names and patterns to ignore, and two logger flags. Only the custom logger definitions have a
 * setter; the rest are read-only here. getDefaultValue gives a new instance with every array null,
 * both limits 0 and both flags false, and DotNetErrorConfiguration extends this class without
 * change.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ErrorConfiguration {
    private ErrorRedirectPage[] errorRedirectPages;
    private HttpErrorReturnCode[] httpErrorReturnCodes;
    private String[] ignoreExceptions;
    private StringMatch[] ignoreExceptionMsgPatterns;
    /**
     * Both limits are plain ints and read 0 on a default instance, so a caller has to decide what
     * 0 means.
     */
    private int maxFramesInRootCause;
    private int stackTraceLineLimit;
    /**
     * Spelled "customer" rather than "custom" in the field, getter and setter alike, so all three
     * must keep the same name.
     */
    private CustomLoggerDefinition[] customerLoggerDefinitions;
    private String[] ignoreLoggerNames;
    private boolean captureLoggerErrorAndFatalMessages;
    private StringMatch[] ignoreLoggerMsgPatterns;
    private boolean markTransactionAsErrorOnErrorMessageLog;

    public ErrorRedirectPage[] getErrorRedirectPages() {
        return errorRedirectPages;
    }

    public HttpErrorReturnCode[] getHttpErrorReturnCodes() {
        return httpErrorReturnCodes;
    }

    public String[] getIgnoreExceptions() {
        return ignoreExceptions;
    }

    public StringMatch[] getIgnoreExceptionMsgPatterns() {
        return ignoreExceptionMsgPatterns;
    }

    public int getMaxFramesInRootCause() {
        return maxFramesInRootCause;
    }

    public int getStackTraceLineLimit() {
        return stackTraceLineLimit;
    }

    public CustomLoggerDefinition[] getCustomerLoggerDefinitions() {
        return customerLoggerDefinitions;
    }

    /**
     * Stores the caller's array itself, without copying it.
     */
    public void setCustomerLoggerDefinitions(CustomLoggerDefinition[] customerLoggerDefinitions) {
        this.customerLoggerDefinitions = customerLoggerDefinitions;
    }

    public String[] getIgnoreLoggerNames() {
        return ignoreLoggerNames;
    }

    public boolean isCaptureLoggerErrorAndFatalMessages() {
        return captureLoggerErrorAndFatalMessages;
    }

    public StringMatch[] getIgnoreLoggerMsgPatterns() {
        return ignoreLoggerMsgPatterns;
    }

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return markTransactionAsErrorOnErrorMessageLog;
    }

    /**
     * Returns a fresh instance on each call, so changing one default does not touch another.
     */
    public static ErrorConfiguration getDefaultValue() {
        return new ErrorConfiguration();
    }
}
