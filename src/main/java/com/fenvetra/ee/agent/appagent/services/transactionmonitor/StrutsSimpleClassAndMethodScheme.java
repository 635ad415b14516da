/*
 * Builds a transaction name from an action context: its simple class name, then the
 * MethodKeyFormatter separator, then its method name. The properties map is not read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

/** Names a web framework action's transaction after the simple name of the action's class and the method it runs. */
public class StrutsSimpleClassAndMethodScheme extends AbstractContextResolver {

    public String resolveName(TransactionContext3 context, Map<String, String> properties) {
        // The cast needs a StrutsActionContext, and any other context fails with
        // ClassCastException before a name is built.
        StrutsActionContext action = (StrutsActionContext) context;
        return action.getSimpleClassName() + MethodKeyFormatter.separator + action.getMethodName();
    }
}
