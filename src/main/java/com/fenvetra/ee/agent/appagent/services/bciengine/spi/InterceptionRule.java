/*
 * Builds a rule for one class whose methods are chosen either by a list of names or by one name
 * plus parameter types, through a MethodSignature.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Methods of one class by names, or one method by name and parameter types.
 */
public class InterceptionRule extends ClassMatcher2 {

    public InterceptionRule(String className, String[] methodNames) {
        super(className(className), methodNames(methodNames));
    }

    public InterceptionRule(String className, String methodName, String[] parameterTypes) {
        super(className(className), new MethodSignature(methodName, parameterTypes));
    }}
