/*
 * Adapts a subclass's shouldInstrumentClassInfo to the ClassFilter contract. matches only forwards
 * to it, so subclasses implement just that one method.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A class filter deciding on the class being loaded.
 */
public abstract class InstrumentationFilter implements ClassFilter {

    public abstract boolean shouldInstrumentClassInfo(ClassInstrumentationEvent event);

    public boolean matches(ClassInstrumentationEvent event) {
        return shouldInstrumentClassInfo(event);
    }
}
