/*
 * Bridges two hooks of ConfigGate to abstract methods: computeNamingSchemeName delegates to
 * getDestinationName, and resolveName delegates to getDiscoveredName. Subclasses supply only these
 * two methods. The AgentContext given to the constructor goes straight to ConfigGate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

/**
 * Discovery of message transactions that are named after the destination the message came through.
 */
public abstract class JmsNamingRule extends ConfigGate {

    public JmsNamingRule(AgentContext context) {
        super(context);
    }

    /**
     * Gives the destination the message came through. Its result becomes the scheme name as it is,
     * null included.
     */
    protected abstract String getDestinationName(TransactionContext3 context, NamingContext namingContext);

    public abstract String getDiscoveredName(TransactionContext3 context, DiscoveryNamingConfig config,
            EntryPointDelegate delegate);

    @Override
    protected String computeNamingSchemeName(TransactionContext3 context, NamingContext namingContext) {
        return getDestinationName(context, namingContext);
    }

    /**
     * Adds nothing to getDiscoveredName, so the discovered name is exactly what the subclass
     * returns.
     */
    @Override
    public String resolveName(TransactionContext3 context, DiscoveryNamingConfig config, EntryPointDelegate delegate) {
        return getDiscoveredName(context, config, delegate);
    }
}
