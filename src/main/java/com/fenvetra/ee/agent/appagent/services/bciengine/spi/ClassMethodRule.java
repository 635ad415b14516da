/*
 * Builds a ClassMatcher2 rule for one named class. The method side is given as a single selector,
 * as a list of selectors combined through anyOf, or as a StringMatch on the method name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Methods of one class.
 */
public class ClassMethodRule extends ClassMatcher2 {

    public ClassMethodRule(String className, MethodSelector methods) {
        super(className(className), methods);
    }

    public ClassMethodRule(String className, List<? extends MethodSelector> methods) {
        // The list is combined into one selector before it reaches the super constructor, because
        // that constructor takes only one.
        super(className(className), anyOf(methods));
    }

    public ClassMethodRule(String className, StringMatch methodName) {
        super(className(className), methodName(methodName));
    }
}
