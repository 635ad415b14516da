/*
 * A mutable value holder filled in one call by withDestination. That method returns this, so
 * creating and filling can be chained. Until it is called, all three fields are null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/** The destination a JMS message was sent to: its kind, the name it is shown under and its own name. */
public class DestinationResult {

    /** The result for a message whose destination is not known. */
    public static final DestinationResult EMPTY = new DestinationResult();

    private MessageDestinationType destinationType;
    private String displayName;
    private String destinationName;

    /**
     * Overwrites all three fields at once. Passing nulls resets the result, as
     * MessageHeaders.clear does.
     */
    public DestinationResult withDestination(MessageDestinationType destinationType, String displayName,
            String destinationName) {
        this.destinationType = destinationType;
        this.displayName = displayName;
        this.destinationName = destinationName;
        return this;
    }

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    @Override
    public String toString() {
        // Leaves out the display name: a QUEUE named orders prints "QUEUE orders", and an unfilled
        // result prints "null null".
        return destinationType + " " + destinationName;
    }
}
