package com.fenvetra.ee.agent.commonservices;

/**
 * Sends transient events to the controller and fetches the transient operations it asks for.
 */
public interface ITransientEventReporter {
}
