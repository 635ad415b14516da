/*
 * A naming scheme that joins the action class name and method name with
 * MethodKeyFormatter.separator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

/** Names a web framework action's transaction after the action's class name and the method it runs. */
public class StrutsClassNameAndMethodScheme extends AbstractContextResolver {

    public String resolveName(TransactionContext3 context, Map<String, String> properties) {
        StrutsActionContext action = (StrutsActionContext) context;
        // For example, class name LoginAction and method execute give LoginAction, then the
        // separator, then execute.
        return action.getActionClassName() + MethodKeyFormatter.separator + action.getMethodName();
    }
}
