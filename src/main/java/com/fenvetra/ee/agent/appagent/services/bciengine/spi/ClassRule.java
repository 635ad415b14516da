/*
 * Builds a class-and-method rule on ClassMatchSpec. The class is given as a name or as a
 * StringMatch. The methods are given as a selector, as a list combined through anyOf, as a
 * StringMatch on the name, or not at all.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Methods of one class.
 */
public class ClassRule extends ClassMatchSpec {

    public ClassRule(String className, MethodSelector methods) {
        super(className(className), methods);
    }

    public ClassRule(String className, List<? extends MethodSelector> methods) {
        super(className(className), anyOf(methods));
    }

    public ClassRule(String className, StringMatch methodName) {
        super(className(className), methodName(methodName));
    }

    public ClassRule(StringMatch className, StringMatch methodName) {
        super(className(className), methodName(methodName));
    }

    /** Every method of the classes whose Java name the string match accepts. */
    public ClassRule(StringMatch className) {
        // The method selector is null; according to this constructor's comment, that makes the
        // rule cover every method of the matching classes.
        super(className(className), null);
    }
}
