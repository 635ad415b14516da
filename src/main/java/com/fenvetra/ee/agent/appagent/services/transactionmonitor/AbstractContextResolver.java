/*
 * Subclasses supply resolveName. computeName is the entry point callers use; unless a subclass
 * overrides it, it returns resolveName's result unchanged, so a subclass can wrap the resolved
 * name there.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;

import java.util.Map;

/**
 * Derives a name part (a class or method name) from the context of an intercepted entry point call; as a naming
 * scheme, that part names the transaction.
 */
public abstract class AbstractContextResolver implements AgentConfig {

    public abstract String resolveName(TransactionContext3 context, Map<String, String> properties);

    public String computeName(TransactionContext3 context, Map<String, String> properties) {
        return resolveName(context, properties);
    }
}
