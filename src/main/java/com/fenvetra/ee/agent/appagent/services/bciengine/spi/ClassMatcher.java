/*
 * Holds one optional class selector and one optional method selector, and a null on either side
 * means it accepts everything on that side. The class-event matches goes through isInstrumentable,
 * so a subclass overriding it changes both. The string constructors borrow ClassMatcher2's
 * exact-name selectors.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A class filter, which may also carry the methods it is about. Subclasses decide on the class in
 * {@link #isInstrumentable(ClassInfo)}.
 */
public class ClassMatcher implements ClassFilter, MethodSelector {

    private final ClassSelector classSelector;
    private final MethodSelector methodSelector;

    public ClassMatcher() {
        this(null, null);
    }

    public ClassMatcher(String className) {
        this(ClassMatcher2.className(className), null);
    }

    public ClassMatcher(StringMatch className) {
        this(ClassMatcher2.className(className), null);
    }

    ClassMatcher(ClassSelector classSelector, MethodSelector methodSelector) {
        this.classSelector = classSelector;
        this.methodSelector = methodSelector;
    }

    public boolean isInstrumentable(ClassInfo classInfo) {
        // When a selector is set, classInfo must be a ClassInstrumentationEvent, since it is cast
        // to one.
        return classSelector == null || classSelector.matches((ClassInstrumentationEvent) classInfo);
    }

    public boolean matches(ClassInstrumentationEvent event) {
        return isInstrumentable(event);
    }

    public boolean matches(String methodName, String descriptor) {
        return methodSelector == null || methodSelector.matches(methodName, descriptor);
    }
}
