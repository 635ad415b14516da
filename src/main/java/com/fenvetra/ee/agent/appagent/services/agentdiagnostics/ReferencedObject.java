/*
 * Implementers supply only score; an instance is tracked once it is passed to
 * ReferenceRegistry.register.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/**
 * An object the agent keeps track of while it lives, with a score (its size, say) that the instance report
 * ranks it by.
 */
public interface ReferencedObject {

    int score();
}
