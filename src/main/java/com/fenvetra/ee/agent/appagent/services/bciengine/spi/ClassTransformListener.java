/*
 * Holds two callbacks: one for a matched class, and one for each matched method, which gets both
 * the class and the method info along with the shared transform context.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Told by the engine about a class that a match rule matches as it loads, and about each of its methods the rule matches.
 */
public interface ClassTransformListener {

    void onClassTransform(ClassInfo classInfo, TransformContext context);

    void onMethodTransform(ClassInfo classInfo, MethodTransformInfo transformInfo, MethodInfo methodInfo, TransformContext context);
}
