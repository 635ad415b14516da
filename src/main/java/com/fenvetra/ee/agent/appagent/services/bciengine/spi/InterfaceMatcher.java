/*
 * Selects every class whose event lists the named interface among its interface names, then adds
 * the filter on top. No method selector is passed.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Arrays;

/**
 * Every method of the classes that directly implement the named interface, that the filter lets through.
 */
public class InterfaceMatcher extends ClassMatcher2 {

    public InterfaceMatcher(final String interfaceName, ClassFilter filter) {
        super(new ClassSelector() {
            public boolean matches(ClassInstrumentationEvent event) {
                // The name is converted on each call because only the raw string is captured.
                // "a/b/I" and "a.b.I" both compare as a.b.I. An interface that is not in the
                // event's list does not match.
                return Arrays.asList(event.getInterfaceNames()).contains(interfaceName.replace('/', '.'));
            }
        }, null);
        addFilter(filter);
    }
}
