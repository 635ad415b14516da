package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/**
 * The part of the agent a diagnostics report task reports for.
 */
public interface DiagnosticsContext {
}
