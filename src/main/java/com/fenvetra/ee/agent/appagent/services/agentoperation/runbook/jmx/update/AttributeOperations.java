package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Marks the checked arithmetic on the attribute values of one numeric type.
 */
public interface AttributeOperations {
}
