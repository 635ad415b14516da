/*
 * Describes what a message body must match: the message type, a string match for a text body and
 * property matches for a map body. The fields have only getters, and the array getter returns the
 * stored array.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MessageContent {
    private MessageType messageMatchType;
    private StringMatch textMessageMatchData;
    private MessagePropertyMatchData[] mapMessageMatchData;

    public MessageType getMessageMatchType() {
        return messageMatchType;
    }

    public StringMatch getTextMessageMatchData() {
        return textMessageMatchData;
    }

    public MessagePropertyMatchData[] getMapMessageMatchData() {
        return mapMessageMatchData;
    }
}
