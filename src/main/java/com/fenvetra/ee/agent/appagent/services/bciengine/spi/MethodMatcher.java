/*
 * Builds ClassMatcher2 rules for one class name from one of these: a method selector, a list of
 * selectors, names, a name with parameter types, or a StringMatch. MethodMatcher2 reaches
 * ClassMatcher2 through the package-private constructor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Methods of one class, by signature, by name or by several of either.
 */
public class MethodMatcher extends ClassMatcher2 {

    public MethodMatcher(String className, MethodSelector methods) {
        super(className(className), methods);
    }

    public MethodMatcher(String className, List<? extends MethodSelector> methods) {
        super(className(className), anyOf(methods));
    }

    public MethodMatcher(String className, String[] methodNames) {
        super(className(className), methodNames(methodNames));
    }

    /**
     * The signature has no return type, so a method of any return type matches as long as its name
     * and parameter Java type names match.
     */
    public MethodMatcher(String className, String methodName, String[] parameterTypes) {
        super(className(className), new MethodSignature(methodName, parameterTypes));
    }

    public MethodMatcher(String className, StringMatch methodName) {
        super(className(className), methodName(methodName));
    }

    MethodMatcher(ClassSelector classes, MethodSelector methods, boolean subclass) {
        super(classes, methods);
    }

    /**
     * Passes a null class side, with the descriptor as the method side.
     */
    public MethodMatcher(MethodDescriptor descriptor) {
        super(null, descriptor);
    }
}
