package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;

/**
 * Runs the transient operations the controller asks for, one kind of session each.
 */
public interface TransientOperationHandler {

    TransientEventData handleOperation(TransientOperation operation);
}
