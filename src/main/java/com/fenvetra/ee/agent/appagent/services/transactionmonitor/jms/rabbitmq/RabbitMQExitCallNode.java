/*
 * An exit call node built from a channel and the publish call's arguments. The exchange and
 * routing key are taken by position from the first two arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

import java.util.Map;

/** A publish call to the broker: the channel it goes through, its exchange and its routing key. */
public class RabbitMQExitCallNode extends TransactionNode {

    private final Object channel;
    private final Object exchange;
    private final Object routingKey;
    /**
     * The only mutable field; it stays null until setProperties is called.
     */
    private Map<String, String> properties;

    public RabbitMQExitCallNode(AbstractExitCallInterceptor owner, Object channel, Object[] params) {
        super(owner);
        this.channel = channel;
        // A missing or short argument array leaves the fields null. For example, a one-element
        // array gives an exchange but no routing key.
        this.exchange = params != null && params.length > 0 ? params[0] : null;
        this.routingKey = params != null && params.length > 1 ? params[1] : null;
    }

    public Object getInstrumentedObject() {
        return channel;
    }

    public Object getExchange() {
        return exchange;
    }

    public Object getRoutingKey() {
        return routingKey;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
