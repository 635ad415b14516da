package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import java.util.Map;
import java.util.Set;

/**
 * Counts the live instances of classes of the monitored application.
 */
interface InstanceCounter {

    /** For each of the named classes that has instances: the number of instances and the bytes they take. */
    Map<String, long[]> count(Set<String> classNames) throws Exception;
}
