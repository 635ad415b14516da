/*
 * Fixed set of numeric kinds; BoxedPrimitiveResolver yields one of them or null.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * The numeric attribute types a runbook can add to or subtract from.
 */
public enum BoxedPrimitiveType {
    SHORT, INTEGER, LONG
}
