/*
 * Selects classes whose direct superclass equals the given name once slashes become dots, so a/b/C
 * and a.b.C behave alike. The null method selector accepts every method, and the filter narrows
 * the classes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Every method of the classes that directly extend the named class, that the filter lets through.
 */
public class ClassHierarchyMatcher extends ClassMatcher2 {

    public ClassHierarchyMatcher(final String superClassName, ClassFilter filter) {
        super(new ClassSelector() {
            public boolean matches(ClassInstrumentationEvent event) {
                return superClassName.replace('/', '.').equals(event.getSuperName());
            }
        }, null);
        addFilter(filter);
    }
}
