/*
 * Pairs a destination kind with a string match on the destination's name; both values are
 * read-only here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MessageDestination {
    private MessageDestinationType destinationType;
    private StringMatch destinationNameData;

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public StringMatch getDestinationNameData() {
        return destinationNameData;
    }
}
