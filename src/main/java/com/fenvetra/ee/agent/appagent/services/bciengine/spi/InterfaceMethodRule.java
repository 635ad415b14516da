/*
 * Uses the same interface test as InterfaceMatcher but adds a method side. The methods are chosen
 * either by a StringMatch on the method name, turned into a selector by methodName, or by a given
 * selector.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Arrays;

/**
 * Methods, by name, of the classes that directly implement the named interface.
 */
public class InterfaceMethodRule extends ClassMatcher2 {

    public InterfaceMethodRule(final String interfaceName, StringMatch methodName) {
        // Delegates to the selector constructor, so both forms share the one anonymous class test.
        this(interfaceName, methodName(methodName));
    }

    /** Methods of those classes that the selector accepts. */
    public InterfaceMethodRule(final String interfaceName, MethodSelector methods) {
        super(new ClassSelector() {
            public boolean matches(ClassInstrumentationEvent event) {
                // The name is converted on every call; for example, "a/b/I" matches an event that
                // lists a.b.I among its interface names.
                return Arrays.asList(event.getInterfaceNames()).contains(interfaceName.replace('/', '.'));
            }
        }, methods);
    }
}
