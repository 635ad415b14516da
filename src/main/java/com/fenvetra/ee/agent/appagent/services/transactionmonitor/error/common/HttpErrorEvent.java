/*
 * Builds the HTTP error events, naming each after its rule and describing it by the given text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * The error event of an HTTP request that an error rule matched (by its response status or by the error page it
 * was sent to): named after the rule, described by the status code or the page.
 */
public class HttpErrorEvent extends ExcludedThrowableEvent {

    public HttpErrorEvent(Object rule, String name, String description) {
        super(rule);
        this.name = name;
        this.description = description;
    }

    public ErrorType getErrorType() {
        // Classed as a logger message rather than as a kind of its own.
        return ErrorType.LOGGER_MESSAGE;
    }
}
