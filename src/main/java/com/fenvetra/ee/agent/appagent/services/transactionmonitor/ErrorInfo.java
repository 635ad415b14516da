/*
 * Describes an error recorded in a transaction: its type, name, texts, time, position in its
 * request, id and count. It also carries a marked flag and an error-logger flag that callers set.
 * Several default methods are only second names for abstract getters, so implementations need
 * supply only the abstract ones.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/** An error seen in a transaction, as the error processing and its decorators read and mark it. */
public interface ErrorInfo
{
    ErrorType getErrorType();

    boolean matches(String errorSig);

    long getTime();

    void setTime(long when);

    boolean isMarked();

    void setMarked(boolean marked);

    ErrorChainSource getErrorChain();

    String getName();

    String getDescription();

    String getDetail();

    /**
     * Same value as getDetail under another name; the same holds for getCount, getErrorSource and
     * getKey below.
     */
    default String getDetails() {
        return getDetail();
    }

    void setFromErrorLogger(boolean fromErrorLogger);

    boolean isFromErrorLogger();

    String getCategory();

    String getMessage();

    String getDisplayMessage();

    String getSummary();

    int getRequestSequence();

    void setRequestSequence(int requestSequence);

    int getErrorCount();

    default int getCount() {
        return getErrorCount();
    }

    default ErrorChainSource getErrorSource() {
        return getErrorChain();
    }

    default String getKey() {
        return getName();
    }

    long getErrorId();

    /** The position of the event among the errors of its request, which its batch is known by. */
    default int getBatchIndex() {
        return getRequestSequence();
    }

    /** Whether the error is reported as an event and counted: the agent's own errors are not. */
    default boolean isReportable() {
        // Only the AGENT_INTERNAL_ERROR type is excluded; any other type, and a null type, yields
        // true.
        return getErrorType() != ErrorType.AGENT_INTERNAL_ERROR;
    }

    /** The name under which the detail of the error goes into the event reported for it. */
    default String getDetailName() {
        return getName();
    }

    void setErrorId(long errorId);

    void setStatusCode(int statusCode);

    void setSpecificMatch(boolean specificMatch);
}
