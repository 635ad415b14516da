/*
 * getName returns the constant's declared name, such as "SUBTRACT", the same as name().
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

/**
 * What a JMX runbook does with an MBean attribute or operation.
 */
public enum JMXActionOperation {
    ADD, SUBTRACT, SET, INVOKE;

    public String getName() {
        return name();
    }
}
