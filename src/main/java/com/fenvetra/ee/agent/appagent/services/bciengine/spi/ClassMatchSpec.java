/*
 * Passes both selectors to ClassMatcher2. addMethodMatcher replaces the method selector, and since
 * a ClassMatcher is a MethodSelector, its method test then decides.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** A match rule made for its classes first; the methods it applies to are given to it afterwards. */
public abstract class ClassMatchSpec extends ClassMatcher2 {

    protected ClassMatchSpec(ClassSelector classSelector, MethodSelector methodSelector) {
        super(classSelector, methodSelector);
    }

    /** The methods of the rule's classes the rule applies to. */
    public void addMethodMatcher(ClassMatcher methods) {
        setMethodMatcher(methods);
    }
}
