/*
 * An exit call node carrying the provider, destination kind and destination name of one JMS send.
 * The owning interceptor fills these through setters after construction. The provider is read back
 * through getVendor. A name given to applyDestinationName goes to the node's detail, separate from
 * the destinationName field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/** The exit call node of a message sent to a JMS destination: the provider it goes through and its destination. */
public class JmsCallContext extends TransactionNode {

    /**
     * Null until setProvider runs; AbstractExitPoint never sets it when there is no sender.
     */
    private String provider;
    private MessageDestinationType destinationType;
    private String destinationName;

    public JmsCallContext(AbstractExitCallInterceptor2 owner) {
        super(owner);
    }

    public String getVendor() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(MessageDestinationType destinationType) {
        this.destinationType = destinationType;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    /** Keeps the destination name as the detail of the call. */
    public void applyDestinationName(String name) {
        setDetail(name);
    }
}
