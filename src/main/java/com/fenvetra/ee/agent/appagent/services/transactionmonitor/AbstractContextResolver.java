package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

/**
 * Derives a name part (a class or method name) from the context of an intercepted entry point call.
 */
public abstract class AbstractContextResolver {

    public abstract String resolveName(TransactionContext3 context, Map<String, String> properties);
}
