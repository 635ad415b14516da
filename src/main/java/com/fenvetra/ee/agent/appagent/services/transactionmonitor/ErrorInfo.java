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

    void setErrorId(long errorId);

    void setStatusCode(int statusCode);

    void setSpecificMatch(boolean specificMatch);
}
