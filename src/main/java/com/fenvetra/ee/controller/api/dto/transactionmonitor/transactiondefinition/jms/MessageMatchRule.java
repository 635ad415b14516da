package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MessageMatchRule implements IMatchPointRule {
    private StringMatch jmsCorrelationID;
    private Object destination;
    private MessagePropertyMatchData[] messageProperties;
    private Object messageContent;

    public StringMatch getJmsCorrelationID() {
        return jmsCorrelationID;
    }

    public Object getDestination() {
        return destination;
    }

    public MessagePropertyMatchData[] getMessageProperties() {
        return messageProperties;
    }

    public Object getMessageContent() {
        return messageContent;
    }

}
