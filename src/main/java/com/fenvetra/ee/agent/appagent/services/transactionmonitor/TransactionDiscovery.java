/*
 * Contract for the component an entry-point interceptor relies on to handle a transaction. It
 * decides from the execution context whether to discover or exclude it, names it, creates the
 * business transaction and service endpoints, tracks entry-point records and starts the
 * transaction on the thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorStateTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

public interface TransactionDiscovery
{
    public boolean shouldDiscover(TransactionContext3 executionContext, int contextType, NamingContext namingContext);

    public boolean shouldExclude(TransactionContext3 executionContext, int contextType, NamingContext namingContext);

    public boolean isIgnoredName(String resolvedTransactionName);

    public boolean matchesRule(CorrelationContext context);

    public BusinessTransaction2 createTransaction(String resolvedName, DiscoveryNamingConfig namingConfig, boolean resolved);

    /**
     * Receives the live invocation, meaning the target object, method name, signature and
     * arguments, together with the caller's transaction and the current execution context.
     */
    public ServiceEndpoint createServiceEndpoint(TransactionContext entryPointContext, TransactionContext2 callerTransaction, Object objectRef, String methodName, String signature, Object[] args, int dimension, AgentContext agentContext, EntryPointDelegate delegate, TransactionContext3 executionContext);

    public String getTransactionName(TransactionContext3 executionContext, int executionEventType, NamingContext namingContext);

    public void addListener(EntryPointRecord entryPointRecord);

    public void removeListener(EntryPointRecord entryPointRecord);

    public String resolveName(TransactionContext3 executionContext, DiscoveryNamingConfig namingConfig, EntryPointDelegate delegate);

    public ServiceEndpointFactory getServiceEndpointRegistry();

    /** Names the transaction of the entry point and starts it on the current thread when it is to be monitored. */
    public boolean startTransaction(TransactionContext3 executionContext, int interceptorId, EntryPointDelegate delegate);

    /** Starts the transaction as startTransaction does, and has it snapshotted. */
    public boolean forceStartTransaction(TransactionContext3 executionContext, int interceptorId, EntryPointDelegate delegate);

    public ErrorStateTracker getErrorStateTracker();

    /** Discovery runs while the transaction monitor's discovery switch is on. */
    default boolean isEnabled() {
        // Because this reads one static field, switching that field affects every implementation
        // that does not override this method.
        return TransactionMonitor.discoveryEnabled;
    }
}
