package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/**
 * Takes the controller's operations on the objects of the object monitoring.
 */
public interface OperationHandler {
}
