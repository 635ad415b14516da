/*
 * The call context of an action: its class name, simple class name, action name and method name,
 * which the naming schemes read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/** The entry point of a web framework action: the action's class, its name and the method it runs. */
public interface StrutsActionContext extends TransactionContext3 {

    String getActionClassName();

    String getSimpleClassName();

    String getActionName();

    String getMethodName();
}
