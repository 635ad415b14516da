/*
 * Represents a logged throwable as a stack trace error event. The constructor computes an id from
 * the throwable's snapshot, and that id feeds both the ErrorChainId returned as the error chain
 * and the name, which is the message followed by the id. toAdThrowables walks the snapshot's cause
 * chain and turns each level and its frames into controller transfer objects. Description,
 * category and detail are null, and matches rejects every signature.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AbstractErrorEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ErrorSnapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADStackTraceElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADThrowable;
import com.fenvetra.ee.util.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ThrowableErrorEvent extends
    AbstractErrorEvent
{
    private final LoggedThrowable loggedThrowable;
    private final ErrorChainId chainId;
    private final String name;
    /**
     * Set only in the constructor, from the snapshot.
     */
    private int id;

    public ThrowableErrorEvent(LoggedThrowable loggedThrowable)
    {
        super(loggedThrowable.getSnapshot());
        this.loggedThrowable = loggedThrowable;
        this.id = ErrorIdCalculator.calculate(loggedThrowable.getSnapshot());
        this.chainId = new ErrorChainId(id);
        // For message "timeout" and id 17 the name is "timeout17"; a null message gives "null17"
        // through string concatenation.
        this.name = loggedThrowable.getMessage() + String.valueOf(id);
    }

    public final ADThrowable[] toAdThrowables()
    {
        List<ADThrowable> adthrowableList = new ArrayList<ADThrowable>();
        ErrorSnapshot exception = loggedThrowable.getSnapshot();
        // One ADThrowable per level, outermost first; the loop ends when getCause returns null.
        while (exception != null)
        {
            List<ADStackTraceElement> list = new ArrayList<ADStackTraceElement>();
            ADThrowable adthrowable = new ADThrowable();
            StackTraceElement[] arrStackTraceElement = exception
                .getStackTrace();
            adthrowable.setClassName(exception.getClassName());
            for (int i = 0; i < arrStackTraceElement.length; i++)
            {
                ADStackTraceElement advstackelement = new ADStackTraceElement();
                StackTraceElement element = arrStackTraceElement[i];
                // Null frames are skipped, so the element array can be shorter than the stack
                // trace; frames [a, null, b] give two elements.
                if (element == null)
                {
                    continue;
                }
                advstackelement.setClassName(element.getClassName());
                advstackelement.setMethodName(element.getMethodName());
                advstackelement.setFileName(element.getFileName());
                advstackelement.setLineNumber(element.getLineNumber());
                list.add(advstackelement);

            }

            ADStackTraceElement[] aarrAdADStackTraceElement = new ADStackTraceElement[list
                .size()];

            // The array is sized to the list first, so the copy fills it exactly.
            CollectionUtils.copyToArray(list,
                                        aarrAdADStackTraceElement);
            adthrowable.setAdStackTraceElements(aarrAdADStackTraceElement);
            adthrowableList.add(adthrowable);
            exception = exception.getCause();
        }

        // The result keeps the cause order built above.
        ADThrowable[] aadThrowable = new ADThrowable[adthrowableList.size()];

        CollectionUtils.copyToArray(adthrowableList, aadThrowable);

        return aadThrowable;
    }

    public LoggedThrowable getLoggedThrowable()
    {
        return loggedThrowable;
    }

    public Throwable getThrowable()
    {
        return loggedThrowable.getThrowable();
    }

    /**
     * Always {@link ErrorType#STACK_TRACE}
     */

    public ErrorType getErrorType()
    {
        return ErrorType.STACK_TRACE;
    }

    public boolean matches(String errorSig)
    {
        // Always false, so signature matching never picks this event.
        return false;
    }

    public String getMessage()
    {
        return loggedThrowable.getMessage();
    }

    public String getDisplayMessage()
    {
        return getMessage();
    }

    public ErrorChainSource getErrorChain()
    {
        return chainId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        // Description, category and detail are all null for this event type.
        return null;
    }

    public String getCategory()
    {
        return null;
    }

    public String getDetail()
    {
        return null;
    }

}
