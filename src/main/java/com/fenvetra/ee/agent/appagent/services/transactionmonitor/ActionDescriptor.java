package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A web framework action as the entry-point naming sees it: its name, namespace and action class.
 */
public interface ActionDescriptor {

    String getActionName();

    String getNamespace();

    String getActionClassName();
}
