package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * The object monitoring service as the other parts of the agent see it.
 */
public interface ObjectMonitorApi {
}
