/*
 * The operations facade implements this; its getObjectTree returns the same object as all its
 * other accessors.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectMonitorOperations;

/**
 * Gives the operations on monitored objects (content summaries, accessor captures) by object id.
 */
public interface ObjectMonitor {

    ObjectMonitorOperations getObjectTree();
}
