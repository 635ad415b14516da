package com.fenvetra.ee.agent.commonservices;

/**
 * Receives the results of transient operations that run later on another thread.
 */
public interface OperationCallback {
}
