/*
 * Keeps one mutable correlation value per thread in a thread-local. Every setter writes, and every
 * getter reads, the same single field, so setting a header and then reading the service name
 * returns that header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * The correlation value that came in with the remote call the current thread is serving; each thread has its own,
 * kept until cleared.
 */
public final class CorrelationContext {
    /**
     * initialValue gives each thread its own empty context on first get, so getInstance never
     * returns null.
     */
    private static final ThreadLocal<CorrelationContext> CURRENT = new ThreadLocal<CorrelationContext>() {
        @Override
        protected CorrelationContext initialValue() {
            return new CorrelationContext();
        }
    };

    private String correlationId;

    private CorrelationContext() {
    }

    /** The context of the current thread. */
    public static CorrelationContext getInstance() {
        return CURRENT.get();
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setCorrelationHeader(String correlationHeader) {
        this.correlationId = correlationHeader;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    /** The correlation value, or null when none came in. */
    public String getValue() {
        return correlationId;
    }

    /** The correlation value, read as the name of the service that was called. */
    public String getServiceName() {
        return correlationId;
    }

    /**
     * Only the value goes back to null; the context object stays bound to the thread.
     */
    public void clear() {
        correlationId = null;
    }
}
