/*
 * An abstract naming scheme in which computeName forwards the same context and properties to
 * resolve. Subclasses define the name by implementing resolve alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;

import java.util.Map;

/** A naming scheme of JMS transactions: names a received message from its data and the scheme's properties. */
public abstract class MetricAggregator implements AgentConfig {

    public abstract String resolve(TransactionContext3 context, Map<String, String> properties);

    public String computeName(TransactionContext3 context, Map<String, String> properties) {
        return resolve(context, properties);
    }
}
