package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/**
 * What a diagnostics task collects for.
 */
public interface CollectionFactory {
}
