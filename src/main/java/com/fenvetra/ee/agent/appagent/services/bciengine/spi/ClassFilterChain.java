package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Methods of one class, by signature, by name or by several of either.
 */
public class ClassFilterChain extends ClassMatchSpec {

    public ClassFilterChain(String className, MethodSelector methods) {
        super(className(className), methods);
    }

    public ClassFilterChain(String className, List<? extends MethodSelector> methods) {
        super(className(className), anyOf(methods));
    }

    /** The methods of the named class the selector picks, when the filter also lets the class through. */
    public ClassFilterChain(String className, ClassSelector filter, MethodSelector methods) {
        super(className(className), methods);
        addFilter(filter);
    }

    public ClassFilterChain(String className, String[] methodNames) {
        super(className(className), methodNames(methodNames));
    }

    public ClassFilterChain(String className, StringMatch methodName) {
        super(className(className), methodName(methodName));
    }

    public ClassFilterChain(StringMatch className, StringMatch methodName) {
        super(className(className), methodName(methodName));
    }

    /** The methods of one class that the filter also accepts. */
    public ClassFilterChain(String className, ClassSelector filter, StringMatch methodName) {
        super(className(className), methodName(methodName));
        addFilter(filter);
    }

    /** Every method of the classes whose Java name the string match accepts. */
    public ClassFilterChain(StringMatch className) {
        super(className(className), null);
    }
}
