/*
 * Base of the naming strategies. Subclasses implement resolveName, and computeName is the entry
 * point that forwards to it unchanged; it is not final, so a subclass may override it to wrap the
 * lookup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;

import java.util.Map;

/** A naming scheme of servlet transactions: names a request from its data and the scheme's properties. */
public abstract class NamingStrategy implements AgentConfig {

    public abstract String resolveName(TransactionContext3 context, Map<String, String> properties);

    public String computeName(TransactionContext3 context, Map<String, String> properties) {
        return resolveName(context, properties);
    }
}
