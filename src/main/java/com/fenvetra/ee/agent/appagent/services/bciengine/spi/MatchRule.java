/*
 * Pairs a class side and a method side with an optional listener; the listener-taking constructors
 * build rules from a ClassMatcher or a TypeMatcher, while the name-based ones leave the listener
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A match rule; given a listener, the engine tells the listener about the classes and methods the rule matches.
 */
public class MatchRule extends ClassMatcher2 {

    private final ClassTransformListener listener;

    /**
     * The same ClassMatcher serves as both the class side and the method side.
     */
    public MatchRule(ClassMatcher classMatcher, ClassTransformListener listener) {
        super(classMatcher, classMatcher);
        this.listener = listener;
    }

    /**
     * Only the type match is set; the method side is passed as null.
     */
    public MatchRule(TypeMatcher typeMatcher, ClassTransformListener listener) {
        super(typeMatcher, null);
        this.listener = listener;
    }

    public MatchRule(String className, MethodSelector methods) {
        super(className(className), methods);
        this.listener = null;
    }

    public MatchRule(String className, StringMatch methodName) {
        this(className, methodName(methodName));
    }

    public ClassTransformListener getListener() {
        return listener;
    }
}
