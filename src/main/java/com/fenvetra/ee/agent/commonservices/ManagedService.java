package com.fenvetra.ee.agent.commonservices;

/**
 * A service of the agent that other services may look up.
 */
public interface ManagedService {
}
