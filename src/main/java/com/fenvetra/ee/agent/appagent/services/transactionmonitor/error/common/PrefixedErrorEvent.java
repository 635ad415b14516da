/*
 * Presents an ErrorInfo as an excluded-throwable event, taking its type, logger origin and time
 * from that info and building the display message from an optional prefix plus the info's
 * description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.util.string.StringUtils;

public class PrefixedErrorEvent extends ExcludedThrowableEvent
{
    private ErrorInfo info;
    private String prefix;

    public PrefixedErrorEvent(Object errorObject, String errorPrefix)
    {
        super(errorObject);
        // The superclass receives the object first; the cast then throws ClassCastException if it
        // is not an ErrorInfo.
        this.info = (ErrorInfo)errorObject;
        this.prefix = errorPrefix;
    }

    public ErrorType getErrorType()
    {
        return info.getErrorType();
    }

    @Override
    public String getDisplayMessage()
    {
        // With prefix "E: " and description "boom" the result is "E: boom"; an empty prefix gives
        // the description alone.
        return StringUtils.isEmpty(prefix) ? info.getDescription().toString() : prefix
                                                             + info.getDescription().toString();
    }

    public boolean isFromErrorLogger()
    {
        return info.isFromErrorLogger();
    }

    @Override
    public long getTime()
    {
        return info.getTime();
    }
}
