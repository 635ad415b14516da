/*
 * Models one logged error of the LOGGER_MESSAGE type as an excluded-throwable event. The logger
 * name is held as the base name, the log text as detail, and a separate message and numeric code
 * are kept alongside. The key joins code and message, the description is built lazily from message
 * and name, and matchesAny tests only the logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ExcludedThrowableEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Set;

public class ErrorInfo extends ExcludedThrowableEvent {

    public static final String PREFIX = "";
    private String message;
    private int code = 0;

    public ErrorInfo(String message, String loggerName, String logMessage, int code) {
        super(loggerName);
        detail = logMessage;
        name = loggerName;
        this.message = message;
        this.code = code;
    }

    public ErrorType getErrorType() {
        return ErrorType.LOGGER_MESSAGE;
    }

    public String getLoggerMessage() {
        return message;
    }

    @Override
    public String getKey() {
        // Events with the same code and message get the same key whatever their logger name or
        // detail.
        return code + PREFIX + message;
    }

    // Built once and cached in the inherited description field.
    @Override
    public String getDescription() {
        if (description == null) {
            description = new StringBuilder(128).append(message).append("").append(name).toString();
        }
        return description;
    }

    public boolean matchesAny(Set<StringMatch> stringMatchSet) {
        boolean earlyExit = AgentFlags.earlyExit;
        // Returns true at the first matcher that accepts the logger name; an empty set gives
        // false.
        for (StringMatch stringMatch : stringMatchSet) {
            if (stringMatch.matchString(name)) {
                return true;
            }
            if (earlyExit) {
                continue;
            }
        }
        return false;
    }
}
