/*
 * Each constructor turns the class name into a class selector with className and pairs it with a
 * method side: a selector as given, a list merged by anyOf, an array of names, or a StringMatch on
 * names.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Methods of one class.
 */
public class MethodMatch extends ClassMatcher2 {

    public MethodMatch(String className, MethodSelector methods) {
        super(className(className), methods);
    }

    public MethodMatch(String className, List<? extends MethodSelector> methods) {
        super(className(className), anyOf(methods));
    }

    public MethodMatch(String className, String[] methodNames) {
        super(className(className), methodNames(methodNames));
    }

    public MethodMatch(String className, StringMatch methodName) {
        super(className(className), methodName(methodName));
    }
}
