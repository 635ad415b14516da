/*
 * Receives a whole set of results per call. TransientEventService, one implementer, ignores a null
 * set.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.TransientEventData;

import java.util.Set;

/**
 * Receives the results of transient operations that run later on another thread.
 */
public interface OperationCallback {

    void onOperationsComplete(Set<TransientEventData> results);
}
