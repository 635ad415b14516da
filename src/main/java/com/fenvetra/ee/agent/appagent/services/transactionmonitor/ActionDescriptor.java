package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A web framework action as the entry-point naming sees it.
 */
public interface ActionDescriptor {
}
