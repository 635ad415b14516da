/*
 * Only the name is exposed; implementations decide what it holds.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * Identifies a kind of agent error by its name and detail.
 */
interface ErrorIdentity {

    String getName();
}
