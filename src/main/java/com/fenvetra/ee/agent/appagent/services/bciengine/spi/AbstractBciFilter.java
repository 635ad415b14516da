/*
 * Tests the dotted class name against a fixed prefix: prefix a.b. accepts a.b.C but not a.bc.D.
 * The hook value and arguments are ignored, so the one-argument form simply passes nulls.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A class filter letting through the classes whose Java name begins with the given prefix.
 */
public abstract class AbstractBciFilter implements ClassFilter {

    private final String prefix;

    protected AbstractBciFilter(String prefix) {
        this.prefix = prefix;
    }

    public boolean matches(ClassInstrumentationEvent event, HookValue value, HookArgs args) {
        return event.getName().startsWith(prefix);
    }

    public boolean matches(ClassInstrumentationEvent event) {
        return matches(event, null, null);
    }
}
