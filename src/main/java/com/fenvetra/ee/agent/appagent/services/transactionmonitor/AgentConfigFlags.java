package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The target an entry point's binding names for its interceptor; see {@link TransactionRegistryLookup}.
 */
public class AgentConfigFlags {
}
