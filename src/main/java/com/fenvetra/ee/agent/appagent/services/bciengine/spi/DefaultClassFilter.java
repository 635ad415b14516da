/*
 * Accepts every class. It keeps no state, so all instances are equal and share one hash code,
 * which lets copies be treated as duplicates.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Pass-through filter: lets every class through.
 */
public class DefaultClassFilter implements ClassFilter, AgentContext2 {

    public boolean matches(ClassInstrumentationEvent event) {
        return true;
    }

    public boolean equals(Object o) {
        return o instanceof DefaultClassFilter;
    }

    public int hashCode() {
        return DefaultClassFilter.class.hashCode();
    }
}
