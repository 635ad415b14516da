/*
 * Combines four class selectors into one rule that has no method selector.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Every method of the classes that all four class selectors accept.
 */
public class CompositeClassMatcher extends ClassMatcher2 {

    public CompositeClassMatcher(ClassSelector first, ClassSelector second, ClassSelector third, ClassSelector fourth) {
        // The cast picks the constructor overload whose last parameter is a MethodSelector. The
        // fourth selector is then added as a filter.
        super(first, second, third, (MethodSelector) null);
        addFilter(fourth);
    }
}
