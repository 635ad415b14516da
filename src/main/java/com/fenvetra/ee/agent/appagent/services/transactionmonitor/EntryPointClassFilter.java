/*
 * Decides which classes get the registrar's entry point instrumentation by looking at the
 * interface and super class names the instrumentation event reports for a class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;

/**
 * Lets through the classes of the registrar's entry points: those implementing the interface its match definition
 * names, or, where a super class is given, extending it.
 */
class EntryPointClassFilter implements ClassFilter {
    private final String superName;

    public EntryPointClassFilter(PojoMatchRegistrar filterOwner, String superName) {
        this.superName = superName;
    }

    /**
     * Interface names are checked first and win; the super class test only runs when no interface
     * equals the registrar's class key, and a null super name turns that test off. Both tests are
     * exact string equality.
     */
    public boolean matches(ClassInstrumentationEvent classInstrumentationEvent) {
        for (String interfaceName : classInstrumentationEvent.getInterfaceNames()) {
            if (interfaceName.equals(PojoMatchRegistrar.CLASS_KEY)) {
                return true;
            }
        }
        return superName != null && superName.equals(classInstrumentationEvent.getSuperName());
    }
}
