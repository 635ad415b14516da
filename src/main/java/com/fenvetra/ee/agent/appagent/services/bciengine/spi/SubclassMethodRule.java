/*
 * Pairs an anonymous class selector on the superclass name with the given method selectors merged
 * by anyOf.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.List;

/**
 * Methods of the classes that directly extend the named class.
 */
public class SubclassMethodRule extends ClassMatcher2 {

    public SubclassMethodRule(final String superClassName, List<? extends MethodSelector> methods) {
        super(new ClassSelector() {
            public boolean matches(ClassInstrumentationEvent event) {
                // Only the direct superclass is compared; the name is converted to dotted form on
                // each check.
                return superClassName.replace('/', '.').equals(event.getSuperName());
            }
        }, anyOf(methods));
    }
}
