/*
 * A DestinationResult that adds a correlation id and treats a null destination type as "not
 * resolved yet".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * The headers of a JMS message the agent reads: its destination, filled when the headers are first asked for, and
 * its correlation id, which nothing reads from the message yet.
 */
public class MessageHeaders extends DestinationResult {

    private String correlationId;

    /** The destination of the message, or null until it is resolved. */
    public DestinationResult getDestination() {
        // Returns this same object, not a copy, once a type is set. A name without a type still
        // counts as unresolved.
        return getDestinationType() == null ? null : this;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * Resets all four fields, so getDestination returns null again.
     */
    public void clear() {
        withDestination(null, null, null);
        correlationId = null;
    }
}
