/*
 * Single-method interface implemented in this package by signatures, name matchers and selector
 * lists.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Method side of a match rule: says whether a method, by name and JVM descriptor, is one the rule is about.
 */
public interface MethodSelector {

    boolean matches(String methodName, String descriptor);
}
