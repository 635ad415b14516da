/*
 * Admits a class for collection capture only if it has a name and that name does not start with
 * the first two package segments of this class's own name. All instances are equal and share one
 * hash code.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;

/**
 * Keeps the agent's own classes out of collection capture.
 */
public class ExcludeFilter implements ClassSelector {

    private static final String AGENT_PACKAGE = agentPackage(ExcludeFilter.class.getName());

    public boolean matches(ClassInstrumentationEvent event) {
        String name = event.getName();
        return name != null && !name.startsWith(AGENT_PACKAGE);
    }

    public boolean equals(Object o) {
        return o instanceof ExcludeFilter;
    }

    public int hashCode() {
        return ExcludeFilter.class.hashCode();
    }

    /** The first two segments of the class name, with the dot that follows them. */
    private static String agentPackage(String className) {
        // Cuts after the second dot. For com.fenvetra.ee..., the dots sit at index 3 and index 12,
        // which gives "com.fenvetra." with the trailing dot kept.
        return className.substring(0, className.indexOf('.', className.indexOf('.') + 1) + 1);
    }
}
