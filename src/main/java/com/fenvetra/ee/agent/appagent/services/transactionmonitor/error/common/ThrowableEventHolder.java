/*
 * Wraps another ErrorInfo and forwards nearly every call to it, while caching the error chain,
 * name, description and detail after the first non-null answer. getThrowable gives the logged
 * throwable only when the wrapped object is a ThrowableErrorEvent. Setters go straight to the
 * delegate, so the holder and the wrapped event share mutable state, but cached values are not
 * refreshed if the delegate's answers change later. Equality and hash code come from the delegate,
 * and unwrap returns it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedThrowable;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

public final class ThrowableEventHolder implements ErrorInfo
{
    private final ErrorInfo delegate;

    /**
     * Lazily filled caches; a null answer from the delegate is not kept, so the delegate is asked
     * again on the next call.
     */
    private ErrorChainSource errorChain;
    private String cachedName;
    private String cachedDescription;
    private String cachedDetail;

    /**
     * Label pieces for toString, built once at class load; they are appended in the order 4, 3, 1,
     * 0, 2.
     */
    private static final String[] STRINGS = new String[]{ decodeString("".toCharArray()),
        decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray()),
        decodeString("".toCharArray()) };

    public ThrowableEventHolder(ErrorInfo delegate)
    {
        this.delegate = delegate;
    }

    public ErrorInfo unwrap()
    {
        return this.delegate;
    }

    /** The logged throwable of the stack trace event held, or null when another event is held. */
    public LoggedThrowable getThrowable()
    {
        return delegate instanceof ThrowableErrorEvent ? ((ThrowableErrorEvent) delegate).getLoggedThrowable() : null;
    }

    public ErrorType getErrorType()
    {
        return this.delegate.getErrorType();
    }

    public boolean matches(String errorSig)
    {
        return this.delegate.matches(errorSig);
    }

    public long getTime()
    {
        return this.delegate.getTime();
    }

    public void setTime(long when)
    {
        this.delegate.setTime(when);
    }

    public boolean isMarked()
    {
        return this.delegate.isMarked();
    }

    public void setMarked(boolean c)
    {
        this.delegate.setMarked(c);
    }

    public ErrorChainSource getErrorChain()
    {
        // The first non-null chain is kept for the life of the holder.
        if (errorChain == null)
            errorChain = delegate.getErrorChain();
        return errorChain;
    }

    public String getName()
    {
        // Same caching as getErrorChain; toString bypasses this cache and asks the delegate
        // directly.
        if (cachedName == null)
            cachedName = delegate.getName();
        return cachedName;
    }

    public String getDescription()
    {
        if (cachedDescription == null)
            cachedDescription = delegate.getDescription();
        return cachedDescription;
    }

    public String getDetail()
    {
        if (cachedDetail == null)
            cachedDetail = delegate.getDetail();
        return cachedDetail;
    }

    public void setFromErrorLogger(boolean fromErrorLogger)
    {
        delegate.setFromErrorLogger(fromErrorLogger);
    }

    public boolean isFromErrorLogger()
    {
        return this.delegate.isFromErrorLogger();
    }

    public String getCategory()
    {
        return this.delegate.getCategory();
    }

    public String getMessage()
    {
        return this.delegate.getMessage();
    }

    public String getDisplayMessage()
    {
        return this.delegate.getDisplayMessage();
    }

    public String getSummary()
    {
        return this.delegate.getSummary();
    }

    public int getRequestSequence()
    {
        return this.delegate.getRequestSequence();
    }

    public void setRequestSequence(int requestSequence)
    {
        this.delegate.setRequestSequence(requestSequence);
    }

    public int getErrorCount()
    {
        return this.delegate.getErrorCount();
    }

    public String getKey()
    {
        return this.delegate.getKey();
    }

    public long getErrorId()
    {
        return this.delegate.getErrorId();
    }

    public void setErrorId(long errorId)
    {
        this.delegate.setErrorId(errorId);
    }

    public void setStatusCode(int statusCode)
    {
        this.delegate.setStatusCode(statusCode);
    }

    public void setSpecificMatch(boolean specificMatch)
    {
        this.delegate.setSpecificMatch(specificMatch);
    }

    public int hashCode()
    {
        return this.delegate.hashCode();
    }

    public boolean equals(Object obj)
    {
        // The argument is passed to the delegate as is, so the result is whatever the delegate's
        // equals gives for it, in step with hashCode above.
        return this.delegate.equals(obj);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Builds the labels around the delegate's short class name, time, name and marked flag,
        // then closes with a brace.
        sb.append(STRINGS[4]).append(STRINGS[3]).append(
                                                       ClassNameUtil
                                                           .getShortName(this.delegate
                                                               .getClass()));
        sb.append(STRINGS[1]).append(getTime());
        sb.append(STRINGS[0]).append(this.delegate.getName());
        sb.append(STRINGS[2]).append(isMarked());
        sb.append('}');

        return sb.toString();
    }

    // decodes the obfuscated string constants
    private static String decodeString(char[] chars)
    {
        // Same scheme as in ErrorChainId, with its own five key chars: each char is XORed with the
        // key picked by index mod 5, and the result is interned.
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? '\024'
                                                    : (i % 5 == 1 ? 'd'
                                                                 : (i % 5 == 2 ? 'x' : (i % 5 == 3 ? 'W' : '\004')))));
        return new String(chars).intern();
    }
}
