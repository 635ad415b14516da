/*
 * Accepts only events that are not interfaces. The filter holds no state, so all instances are
 * equal and share one hash.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Lets through classes, not interfaces.
 */
public class ClassTypeFilter implements ClassFilter {

    public boolean matches(ClassInstrumentationEvent event) {
        return !event.isInterface();
    }

    public boolean equals(Object o) {
        return o instanceof ClassTypeFilter;
    }

    public int hashCode() {
        return ClassTypeFilter.class.hashCode();
    }
}
