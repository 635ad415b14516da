/*
 * Message match rule built from a correlation ID match, a destination, property matches and a
 * content match. Only the enabled and excluded flags can be changed through this class; the
 * criteria have getters alone. The properties getter returns the stored array, so changing an
 * element changes the rule.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MessageMatchRule implements IMatchPointRule {
    private StringMatch jmsCorrelationID;
    private MessageDestination destination;
    private MessagePropertyMatchData[] messageProperties;
    private MessageContent messageContent;
    /**
     * Both flags are false until a setter runs, as for any unset boolean field.
     */
    private boolean enabled;
    private boolean excluded;

    public StringMatch getJmsCorrelationID() {
        return jmsCorrelationID;
    }

    public MessageDestination getDestination() {
        return destination;
    }

    public MessagePropertyMatchData[] getMessageProperties() {
        return messageProperties;
    }

    public MessageContent getMessageContent() {
        return messageContent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

}
