/*
 * Names one class, passes no method selector, and adds the two selectors as filters, in order, on
 * top of the name test.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Every method of the named class, if both filters let it through.
 */
public class FilteredClassMatcher extends ClassMatcher2 {

    public FilteredClassMatcher(String className, ClassSelector first, ClassSelector second) {
        super(className(className), null);
        addFilter(first);
        addFilter(second);
    }
}
