/*
 * Defines web-service business transactions for the transaction monitor. It tags them with the
 * WEB_SERVICE transaction type and entry-point type and matches through a
 * DefaultEntryPointHandler. Its own matchesEntryPoint check always reports no match. Naming is
 * overridden in one case: if a ServicePropertyListener was supplied and reports a non-empty
 * property map, WebServiceUrlResolver derives the name from the context and those properties.
 * Otherwise the base class names the transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DefaultEntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.Map;

public class WebServiceTransactionDefinition extends AbstractTransactionDiscovery {

    private final WebServiceUrlResolver urlResolver;
    /**
     * Optional. It is null when the one-argument constructor is used, which turns off
     * property-based naming entirely.
     */
    private final ServicePropertyListener listener;
    /**
     * Not final, but never reassigned in this class.
     */
    private EntryPointHandler entryPointHandler = new DefaultEntryPointHandler();

    public WebServiceTransactionDefinition(AgentContext agentContext){
        this(agentContext, null);
    }

    public WebServiceTransactionDefinition(AgentContext agentContext, ServicePropertyListener listener){
        super(agentContext);
        this.urlResolver = new WebServiceUrlResolver();
        this.listener = listener;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.WEB_SERVICE;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.WEB_SERVICE;
    }

    @Override
    protected EntryPointHandler getMatchPointMatcher() {
        return entryPointHandler;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext3 transactionContext3){
        // Always false, so this class never claims an entry point from the context by itself.
        return false;
    }

    @Override
    public String getTransactionName(TransactionContext3 context, int i, NamingContext namingContext) {
        if (listener != null) {
            Map properties = listener.getProperties();
            // Null and empty maps both fall through to the base naming. The map is fetched again
            // on each call, so property changes affect the next name lookup.
            if (properties != null && properties.size() > 0) {
                // The int and NamingContext arguments are not used on this path.
                String result = urlResolver.resolveName(context, properties);
                return result;
            }
        }
        return super.getTransactionName(context, i, namingContext);
    }
}
