/*
 * Adds an optional class-set name to an InterceptorBinding. The name is set after construction and
 * stays null until setClassSetName is called.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A binding of an interceptor to a match rule, which may name the set of classes it belongs to.
 */
public class InterceptionPoint extends InterceptorBinding {

    private String classSetName;

    public InterceptionPoint(ClassMatcher2 matcher, Class<?> interceptorClass) {
        super(matcher, interceptorClass);
    }

    public void setClassSetName(String classSetName) {
        this.classSetName = classSetName;
    }

    /** The set whose listeners are told the names of the classes this binding instruments; null for none. */
    public String getClassSetName() {
        return classSetName;
    }
}
