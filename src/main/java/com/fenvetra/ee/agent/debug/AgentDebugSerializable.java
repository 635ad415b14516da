package com.fenvetra.ee.agent.debug;

import java.io.Serializable;

/**
 * Marks objects that may travel inside agent debug events.
 */
public interface AgentDebugSerializable extends Serializable {
}
