/*
 * Builds a ClassMatcher2 rule for one class name in one of three forms: with an extra class filter
 * and no method selector, with a list of method names, or with a given method selector.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Methods of the named class: all of them, or by names, or by a method selector.
 */
public class ClassMethodMatcher extends ClassMatcher2 {

    public ClassMethodMatcher(String className, ClassFilter filter) {
        // No method selector is passed here. The filter is added after construction, so it narrows
        // the classes beyond the name test.
        super(className(className), null);
        addFilter(filter);
    }

    public ClassMethodMatcher(String className, String[] methodNames) {
        super(className(className), methodNames(methodNames));
    }

    public ClassMethodMatcher(String className, MethodSelector methods) {
        super(className(className), methods);
    }
}
