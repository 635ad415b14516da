/*
 * Offers the same choices as MethodMatcher, plus StringMatch class names; every constructor goes
 * through MethodMatcher's package-private three-argument constructor with true as its last
 * argument.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Methods of one class, by signature, by name or by several of either.
 */
public class MethodMatcher2 extends MethodMatcher {

    public MethodMatcher2(String className, MethodSelector methods) {
        super(className(className), methods, true);
    }

    public MethodMatcher2(String className, List<? extends MethodSelector> methods) {
        super(className(className), anyOf(methods), true);
    }

    public MethodMatcher2(String className, String[] methodNames) {
        super(className(className), methodNames(methodNames), true);
    }

    /**
     * The class side comes from the StringMatch overload of className rather than from a literal
     * name.
     */
    public MethodMatcher2(StringMatch className, MethodSelector methods) {
        super(className(className), methods, true);
    }

    public MethodMatcher2(String className, StringMatch methodName) {
        super(className(className), methodName(methodName), true);
    }

    public MethodMatcher2(StringMatch className, StringMatch methodName) {
        super(className(className), methodName(methodName), true);
    }

    /** Every method of the classes whose Java name the string match accepts. */
    public MethodMatcher2(StringMatch className) {
        // Passes a null method selector as the method side.
        super(className(className), null, true);
    }
}
