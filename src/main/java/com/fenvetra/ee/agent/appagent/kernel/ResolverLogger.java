/*
 * Every call goes to the delegate when one is given; without one, only warnings and errors produce
 * any output, and that output goes to standard error.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * The logger of the node name resolution, which may run before the agent's logging is set up: it hands on to the
 * given logger, or without one writes warnings and errors to standard error and drops the rest.
 */
class ResolverLogger implements AgentLogger {
    private final AgentLogger delegate;

    ResolverLogger(AgentLogger delegate) {
        this.delegate = delegate;
    }

    /**
     * Without a delegate, the name is this class's own fully qualified name.
     */
    public String getName() {
        return delegate != null ? delegate.getName() : getClass().getName();
    }

    /**
     * Reports false without a delegate, so callers that check first skip building trace text that
     * would be dropped anyway.
     */
    public boolean isTraceEnabled() {
        return delegate != null && delegate.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return delegate != null && delegate.isDebugEnabled();
    }

    public void trace(String message) {
        if (delegate != null) {
            delegate.trace(message);
        }
    }

    /**
     * Passes a null throwable, so both debug forms share one path.
     */
    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable t) {
        if (delegate != null) {
            delegate.debug(message, t);
        }
    }

    public void info(String message) {
        if (delegate != null) {
            delegate.info(message);
        }
    }

    /**
     * The one-argument form passes null, so the fallback prints only the message, with no stack
     * trace.
     */
    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable t) {
        if (delegate != null) {
            delegate.warn(message, t);
        } else {
            print(message, t);
        }
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable t) {
        if (delegate != null) {
            delegate.error(message, t);
        } else {
            print(message, t);
        }
    }

    /**
     * Prints the message line first, then the stack trace when a throwable is given, both to
     * standard error.
     */
    private static void print(String message, Throwable t) {
        System.err.println(message);
        if (t != null) {
            t.printStackTrace(System.err);
        }
    }
}
