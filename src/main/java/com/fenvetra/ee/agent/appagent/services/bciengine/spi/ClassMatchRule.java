/*
 * Builds the class side with className, so only a class whose own dotted name equals the given
 * name, or passes the string match, is selected; subclasses and implementers are not. A null
 * method selector accepts every method.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Methods of one class.
 */
public class ClassMatchRule extends ClassMatchSpec {

    public ClassMatchRule(String className, MethodSelector methods) {
        super(className(className), methods);
    }

    public ClassMatchRule(String className, List<? extends MethodSelector> methods) {
        super(className(className), anyOf(methods));
    }

    public ClassMatchRule(String className, StringMatch methodName) {
        super(className(className), methodName(methodName));
    }

    public ClassMatchRule(StringMatch className, StringMatch methodName) {
        super(className(className), methodName(methodName));
    }

    /** Every method of the classes whose Java name the string match accepts. */
    public ClassMatchRule(StringMatch className) {
        super(className(className), null);
    }
}
