/*
 * Stand-in: the relocated log4j 1.2 Logger the agent's files call, handing on to log4j 1.2.17.
 */
package com.fenvetra.util.org.apache.log4j;

/**
 * Wraps rather than extends log4j's Logger, and lacks methods such as getName and log.
 */
public class Logger {

    private final org.apache.log4j.Logger delegate;

    private Logger(org.apache.log4j.Logger delegate) {
        this.delegate = delegate;
    }

    public static Logger getLogger(String name) {
        // Each call makes a new wrapper, whereas log4j returns the same Logger for one name.
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    public Level getLevel() {
        return Level.of(delegate.getLevel());
    }

    public Level getEffectiveLevel() {
        return Level.of(delegate.getEffectiveLevel());
    }

    public void setLevel(Level level) {
        delegate.setLevel(level);
    }

    public void trace(Object message) {
        delegate.trace(message);
    }

    public void trace(Object message, Throwable t) {
        delegate.trace(message, t);
    }

    public void debug(Object message) {
        delegate.debug(message);
    }

    public void debug(Object message, Throwable t) {
        delegate.debug(message, t);
    }

    public void info(Object message) {
        delegate.info(message);
    }

    public void info(Object message, Throwable t) {
        delegate.info(message, t);
    }

    public void warn(Object message) {
        delegate.warn(message);
    }

    public void warn(Object message, Throwable t) {
        delegate.warn(message, t);
    }

    public void error(Object message) {
        delegate.error(message);
    }

    public void error(Object message, Throwable t) {
        delegate.error(message, t);
    }

    public void fatal(Object message) {
        delegate.fatal(message);
    }

    public void fatal(Object message, Throwable t) {
        delegate.fatal(message, t);
    }
}
