/*
 * Callers check isTraceEnabled or isDebugEnabled before building a message that costs something,
 * as MemoryLogWriter does; the Throwable overloads log the exception along with the message.
 */
package com.fenvetra.ee.util.logging;

/** The logging calls the agent's shared code makes, whatever logging system is behind them. */
public interface AgentLogger {

    String getName();

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    void trace(String message);

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}
