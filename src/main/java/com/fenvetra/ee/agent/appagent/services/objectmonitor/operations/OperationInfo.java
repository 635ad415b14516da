/*
 * Only a holder for OperationType; the private constructor prevents instances.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/**
 * What the controller's operations on monitored objects can ask for.
 */
public final class OperationInfo {

    public enum OperationType {
        DEEP_SIZE, OBJECT_CONTENT_SUMMARY, OBJECT_CONTENT_DUMP
    }

    private OperationInfo() {
    }
}
